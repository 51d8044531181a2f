package kd.bos.workflow.engine.impl;

import kd.bos.workflow.engine.ManagementService;

public class ManagementServiceImpl extends ServiceImpl implements ManagementService {
}
