package kd.bos.workflow.engine.impl;

import kd.bos.workflow.engine.TaskService;

public class TaskServiceImpl extends ServiceImpl implements TaskService {
}
