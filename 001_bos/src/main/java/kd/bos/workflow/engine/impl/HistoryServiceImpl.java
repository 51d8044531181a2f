package kd.bos.workflow.engine.impl;

import kd.bos.workflow.engine.HistoryService;

public class HistoryServiceImpl extends ServiceImpl implements HistoryService {
}
