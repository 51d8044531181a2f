package kd.bos.workflow.engine.impl;

import kd.bos.workflow.engine.RuntimeService;

public class RuntimeServiceImpl extends ServiceImpl implements RuntimeService {
}
