/*
 * Rewrites rows created by an automatic import so that their user ids and timestamps are spread
 * over a given time window and a pool of users. execute runs batchUpdateData, which reads up to
 * userAmount bos_user primary keys and then makes three independent passes in a fixed order:
 * workflow tables, historic message tables and current message tables. Each pass loads its tagged
 * records and gives record i the time start + i*interval, where interval = (end - start) / count,
 * and the user userList[i % userList.size()]. It collects one parameter row per UPDATE statement
 * and flushes the rows every 100 records, and again at the last record.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class UpdateForBatchAutoImportCmd implements Command<Void> {
	/**
	 * Window bounds. The last record gets start + (n-1)*interval, so with a positive interval it
	 * stays before end. With duration 1000 ms and 3 records the interval is 333, so the times are
	 * start, start+333 and start+666. If end is before start, the times run backwards.
	 */
	private Date start;
	private Date end;
	/**
	 * Given as the count argument of the bos_user primary-key query, which builds the user pool
	 * that all three passes rotate through.
	 */
	private int userAmount;
	private Log log = LogFactory.getLog(this.getClass());
	/**
	 * Used three ways: as the initial list capacity, as the flush trigger and as the batch size
	 * given to WfUtils.executeBatch.
	 */
	private static final int BATCH_COUNT = 100;
	
	public UpdateForBatchAutoImportCmd(Date start,Date end,int userAmount) {
		this.start = start;
		this.end = end;
		this.userAmount = userAmount;
	}

	/**
	 * The command context is not used; the values come from the constructor, and null is returned
	 * because the result type is Void.
	 */
	@Override
	public Void execute(CommandContext commandContext) {
		batchUpdateData(start,end,userAmount);
		return null;
	}	
	
	/**
	 * An empty pass returns on its own and does not stop the later passes. Every pass starts its
	 * rotation at index 0 of the same userList, so record i in each pass gets the same user.
	 */
	public void batchUpdateData(Date start,Date end,int userAmount) {
		//准备用户列表
		List<Object> userList = QueryServiceHelper.queryPrimaryKeys("bos_user", null, null, userAmount);
		//更新工作流相关
		update4Wf(start,end,userList);
		//更新历史消息相关表
		update4HiMsg(start,end,userList);			
		//更新消息相关表
		update4Msg(start,end,userList);
	}	
	
	/**
	 * Each historic process instance whose bill number starts with auto_import drives updates in
	 * nine tables. Some are keyed by business key and the participant and activity tables by
	 * process instance id.
	 */
	private void update4Wf(Date start,Date end,List<Object> userList) {
		WorkflowService service = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
		//获取所有历史流程的businessKey用于定位更新表行
        QFilter[] filters = new QFilter[] { new QFilter("billno", "like", "auto_import%") };
        List<HistoricProcessInstanceEntity> hisProcessEntities = service.getRepositoryService().findEntitiesByFilters("wf_hiprocinst", filters);
        // Returning here on an empty result also prevents the division by zero that wfInterval
        // would hit.
        if(WfUtils.isEmptyForCollection(hisProcessEntities))
        	return;        
        
        int wfdataqty = hisProcessEntities.size();
        long duration = end.getTime()-start.getTime();
        // Integer division drops the remainder. For example, 10000 ms over 3 instances gives 3333
        // ms, so the last instance is stamped at start+6666.
        long wfInterval = duration/wfdataqty;
        long time = start.getTime();
        
        //更新工作流运行数据相关表
        String taskSql = "UPDATE t_wf_task SET FSTARTERID = ?, FSENDERID = ?, FCREATEDATE = ? WHERE FBUSINESSKEY = ?;";
        List<Object[]> taskParams = new ArrayList<>(BATCH_COUNT);
        
        String executionSql = "UPDATE t_wf_execution SET FSTARTUSERID = ?, FCREATORID = ?, FMODIFIERID = ?, FCREATEDATE = ? WHERE FBUSINESSKEY = ?;";
        List<Object[]> executionParams = new ArrayList<>(BATCH_COUNT);
        
        //更新工作流历史数据相关表（将指定流程的数据时间范围都修改）
        String hiprocinstSql = "UPDATE t_wf_hiprocinst SET FSTARTUSERID = ?, FCREATORID = ?, FMODIFIERID = ?, FCREATEDATE = ? WHERE FBUSINESSKEY = ?;";
        List<Object[]> hiprocinstParams = new ArrayList<>(BATCH_COUNT);
        
        String hicommentSql = "UPDATE t_wf_hicomment SET FTIME = ?, FUSERID = ? WHERE FBUSINESSKEY = ?;";
        List<Object[]> hicommentParams = new ArrayList<>(BATCH_COUNT);
        
        // The participant tables have no business key column, so these statements match on
        // FPROCINSTID, which is filled from getProcessInstanceId.
        String participantSql = "UPDATE t_wf_participant SET FUSERID = ?, FCREATEDATE = ? WHERE FPROCINSTID = ?;";
        List<Object[]> participantParams = new ArrayList<>(BATCH_COUNT);
        
        String hitaskInstSql = "UPDATE t_wf_hitaskinst SET FASSIGNEE = ?, FSTARTERID = ?, FCREATEDATE = ?, FENDTIME = ? WHERE FBUSINESSKEY = ?;";
        List<Object[]> hitaskinstParams = new ArrayList<>(BATCH_COUNT);
        
        String hiparticipantSql = "UPDATE t_wf_hiparticipant SET FUSERID = ?, FCREATEDATE = ?, FENDTIME = ? WHERE FPROCINSTID = ?;";
        List<Object[]> hiparticipantParams = new ArrayList<>(BATCH_COUNT);
        
        String hiactinstSql = "UPDATE t_wf_hiactinst SET FASSIGNEE = ?, FCREATEDATE = ?, FENDTIME = ? WHERE FPROCINSTID = ?;";
        List<Object[]> hiactinstParams = new ArrayList<>(BATCH_COUNT);
        
        String evtlogSql = "UPDATE t_wf_evtlog SET FUSERID = ?, FTIMESTAMP = ?, FCREATEDATE = ? WHERE FBUSINESSKEY = ?;";
        List<Object[]> evtlogParams = new ArrayList<>(BATCH_COUNT);
        
        
        log.debug("开始更新工作流相关表");
        for(int i = 0; i < wfdataqty; i++) {
            String businessKey = hisProcessEntities.get(i).getBusinessKey();
            long procinstid = hisProcessEntities.get(i).getProcessInstanceId();
            
            Date newDate = new Date(time);
            time += wfInterval;
            // Users are reused round-robin. With 3 users, instance 4 gets userList[1]. An empty
            // userList would make the modulo throw, because the size would be zero.
            long user = (long) userList.get(i%userList.size());
            
            // Each array's order must match the placeholder order of its SQL string. Here the user
            // fills both starter and sender, then the date, then the business key.
            taskParams.add(new Object[] {user,user,newDate,businessKey});
            executionParams.add(new Object[] {user,user,user,newDate,businessKey});
            hiprocinstParams.add(new Object[] {user,user,user,newDate,businessKey});
            hicommentParams.add(new Object[] {newDate,user,businessKey});
            participantParams.add(new Object[] {user,newDate,procinstid});
            // Historic task instances get the same value for create time and end time, so each
            // task ends up with zero duration.
            hitaskinstParams.add(new Object[] {user,user,newDate,newDate,businessKey});
            hiparticipantParams.add(new Object[] {user,newDate,newDate,procinstid});
            hiactinstParams.add(new Object[] {user,newDate,newDate,procinstid});
            evtlogParams.add(new Object[] {user,newDate,newDate,businessKey});
            
            //100个流程执行一次并置空参数集合
            if(i == (wfdataqty-1) || (i+1)%BATCH_COUNT == 0) {
            	// All nine batches of one chunk run inside one TX.required scope, which the
            	// try-with-resources closes before the lists are cleared.
            	try (TXHandle h = TX.required()) {
            		log.info(WFMultiLangConstants.getUpdating()+(i+1)+")");
                	WfUtils.executeBatch(taskSql,taskParams,BATCH_COUNT);
                	WfUtils.executeBatch(executionSql,executionParams,BATCH_COUNT);
                	WfUtils.executeBatch(hiprocinstSql,hiprocinstParams,BATCH_COUNT);
                	WfUtils.executeBatch(hicommentSql,hicommentParams,BATCH_COUNT);
                	WfUtils.executeBatch(participantSql,participantParams,BATCH_COUNT);
                	WfUtils.executeBatch(hitaskInstSql,hitaskinstParams,BATCH_COUNT);
                	WfUtils.executeBatch(hiparticipantSql,hiparticipantParams,BATCH_COUNT);
                	WfUtils.executeBatch(hiactinstSql,hiactinstParams,BATCH_COUNT);
                	WfUtils.executeBatch(evtlogSql,evtlogParams,BATCH_COUNT);
                	log.info("更新完成("+(i+1)+")");

                }                
                // Clearing after each flush keeps rows from being sent again with the next chunk.
                // If a batch throws, the exception leaves the method before this point.
                taskParams.clear();
                executionParams.clear();
                hiprocinstParams.clear();
                hicommentParams.clear();
                participantParams.clear();
                hitaskinstParams.clear();
                hiparticipantParams.clear();
                hiactinstParams.clear();
                evtlogParams.clear();
            }   
        }
        log.debug("工作流相关表更新完成");
	}
	
	/**
	 * The ids of wf_msg_himessage rows whose content equals auto_import are loaded. For each id,
	 * the send and create times are set on the message row and the receiver is set on its receiver
	 * rows, matched by FMESSAGEID.
	 */
	private void update4HiMsg(Date start,Date end,List<Object> userList) {
        //条件查询
        QFilter[] filter4Content = new QFilter[] { new QFilter("content", "=", "auto_import") }; 
        //查询动态对象 
        DynamicObject[] himessageDynamicObjects = BusinessDataServiceHelper.load("wf_msg_himessage", "id",
                filter4Content);     		
        
        // The empty check returns early, so himsgInterval never divides by zero.
        if(WfUtils.isEmptyForArrays(himessageDynamicObjects))
        	return;
        int hiMsgQty = himessageDynamicObjects.length;
        String himessageSql = "UPDATE t_wf_himessage SET FSENDTIME = ?, FCREATEDATE = ? WHERE FID = ?;";
        List<Object[]> himessageParams = new ArrayList<>(BATCH_COUNT);
        String himsgreceiverSql = "UPDATE t_wf_himsgreceiver SET FRECEIVERID = ? WHERE FMESSAGEID = ?;";
        List<Object[]> himsgreceiverParams = new ArrayList<>(BATCH_COUNT);
		long duration = end.getTime() - start.getTime();
		long himsgInterval = duration/hiMsgQty;
		long time = start.getTime();
		log.debug("开始更新历史消息相关表");
		for(int i = 0; i < hiMsgQty; i++) {
			Date newDate = new Date(time);
            time += himsgInterval;
            long user = (long) userList.get(i%userList.size());
            // The id field is read as a Long and used as the key for both the message update and
            // the receiver update.
            Long pk = (Long) himessageDynamicObjects[i].get("id");
            himessageParams.add(new Object[] {newDate,newDate,pk});
            himsgreceiverParams.add(new Object[] {user,pk});
            // Flushing follows the same 100-record and last-record rule as the workflow pass, with
            // both statements in one transaction scope per chunk.
            if(i == (hiMsgQty-1) || (i+1)%BATCH_COUNT == 0) {
            	try (TXHandle h = TX.required()) {
            		log.info(WFMultiLangConstants.getUpdating()+(i+1)+")");
                	WfUtils.executeBatch(himessageSql,himessageParams,BATCH_COUNT);          
                	WfUtils.executeBatch(himsgreceiverSql,himsgreceiverParams,BATCH_COUNT);
                }                              
                himessageParams.clear();
                himsgreceiverParams.clear();
			} 
		}
		log.debug("历史消息相关表更新完成");
	}	
	
		/**
		 * Mirrors update4Hi for the current wf_msg_message and t_wf_msgreceiver tables. Computing
		 * time before msgInterval here does not change the result.
		 */
		private void update4Msg(Date start,Date end,List<Object> userList) {
        //条件查询
        QFilter[] filter4Content = new QFilter[] { new QFilter("content", "=", "auto_import") }; 
        //查询消息动态对象
        DynamicObject[] messageDynamicObjects = BusinessDataServiceHelper.load("wf_msg_message", "id",
                filter4Content);        
        
        if(WfUtils.isEmptyForArrays(messageDynamicObjects))
        	return;
        int msgQty = messageDynamicObjects.length;
        String messageSql = "UPDATE t_wf_message SET FSENDTIME = ?, FCREATEDATE = ? WHERE FID = ?;";
        List<Object[]> messageParams = new ArrayList<>(BATCH_COUNT);
        String msgreceiverSql = "UPDATE t_wf_msgreceiver SET FRECEIVERID = ? WHERE FMESSAGEID = ?;";
        List<Object[]> msgreceiverParams = new ArrayList<>(BATCH_COUNT);
		long duration = end.getTime() - start.getTime();
		long time = start.getTime();
		long msgInterval = duration/msgQty;
		log.debug("开始更新消息相关表");
		for(int i = 0; i < msgQty; i++) {
			Date newDate = new Date(time);
            time += msgInterval;
            long user = (long) userList.get(i%userList.size());
            Long pk = (Long) messageDynamicObjects[i].get("id");
            messageParams.add(new Object[] {newDate,newDate,pk});
            msgreceiverParams.add(new Object[] {user,pk});
            // For 100 messages this flushes once, at i = 99, where both conditions are true. The
            // or-test makes sure the chunk is sent only once.
            if(i == (msgQty-1) || (i+1)%BATCH_COUNT == 0) {
            	try (TXHandle h = TX.required()) {
            		log.info(WFMultiLangConstants.getUpdating()+(i+1)+")");
                	WfUtils.executeBatch(messageSql,messageParams,BATCH_COUNT);          
                	WfUtils.executeBatch(msgreceiverSql,msgreceiverParams,BATCH_COUNT);
                }                
                messageParams.clear();
                msgreceiverParams.clear();
			} 
		}
		log.debug("消息相关表更新完成");
              
	}	
	
	/**
	 * Formats a date as year-month-day hour:minute:second. A new SimpleDateFormat is built on each
	 * call, so no formatter instance is shared between calls.
	 */
	private String getFormatDate(Date date) {
		String format = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(date);
	}
}
