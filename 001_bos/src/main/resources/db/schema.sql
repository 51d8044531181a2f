-- Tables of the workflow database that the engine's SQL names, with the columns it uses and those
-- entities.properties maps the entities' fields to.
create table t_wf_secuserrepeat (ftruename varchar(255), flocaleid varchar(10));
create table t_wf_task (fid bigint primary key, fbusinesskey varchar(50), fentitynumber varchar(80), fbilltype varchar(80), fentityname varchar(255), fstarterid bigint, fsenderid bigint, fcreatedate timestamp);
create table t_evt_event (fid bigint primary key, fnumber varchar(80), fstatus char(1), fsource varchar(80), fentity varchar(80), ftype varchar(40));
create table t_evt_service (fid bigint primary key, fnumber varchar(80), fimplementation varchar(255), fapp varchar(50), finnerservice char(1), fstatus char(1));
create table t_evt_subscription (fid bigint primary key, fnumber varchar(80), feventnumber varchar(80), fevent bigint, fservice bigint, fservicenumber varchar(80), fserviceconfig varchar(4000), ferrorstrategy varchar(40), ferrornotify varchar(255), fexecutorvalue varchar(255), fexpression varchar(1000), fstatus char(1), fappid varchar(50), fexecutionstrategy char(1), feventsplitconfig varchar(1000));
create table t_wf_execution (fbusinesskey varchar(50), fstartuserid bigint, fcreatorid bigint, fmodifierid bigint, fcreatedate timestamp, fid bigint, fprocinstid bigint, fparentid bigint, fsuperexec bigint, fisactive char(1), fpresentassignee varchar(2000));
create table t_wf_hiprocinst (fid bigint primary key, fsuperprocinstid bigint, fbusinesskey varchar(50), fstartuserid bigint, fcreatorid bigint, fmodifierid bigint, fcreatedate timestamp);
create table t_wf_hicomment (fid bigint primary key, fbusinesskey varchar(50), fuserid bigint, ftime timestamp);
create table t_wf_participant (fid bigint primary key, fprocinstid bigint, fuserid bigint, fcreatedate timestamp);
create table t_wf_hitaskinst (fbusinesskey varchar(50), fassignee bigint, fstarterid bigint, fcreatedate timestamp, fendtime timestamp, fid bigint, fprocinstid bigint, fpresentassignee varchar(2000));
create table t_wf_hiparticipant (fid bigint primary key, fprocinstid bigint, fuserid bigint, fcreatedate timestamp, fendtime timestamp);
create table t_wf_hiactinst (fid bigint primary key, fprocinstid bigint, fassignee bigint, fcreatedate timestamp, fendtime timestamp);
create table t_wf_evtlog (fbusinesskey varchar(50), fuserid bigint, ftimestamp timestamp, fcreatedate timestamp, fid bigint);
create table t_wf_himessage (fid bigint primary key, fsendtime timestamp, fcreatedate timestamp);
create table t_wf_himsgreceiver (fmessageid bigint, freceiverid bigint);
create table t_wf_message (fid bigint primary key, fsendtime timestamp, fcreatedate timestamp);
create table t_wf_msgreceiver (fmessageid bigint, freceiverid bigint);
create table t_wf_procdef (fid bigint primary key, fenable varchar(20));
create table t_wf_procdefinfo (fprocdefid bigint, fentitynumber varchar(80), foperation varchar(80));
create table t_wf_deadletterjob (fid bigint primary key, fexecutionid bigint, fprocessinstanceid bigint);
create table t_wf_jobrecord (fid bigint primary key);
create table t_wf_failedjob (fid bigint primary key, fchanneltype varchar(40));
create table t_wf_taskhandlelog (fid bigint primary key, ftaskid bigint);
create table t_wf_taskhandlelog_l (fid bigint, flocaleid varchar(10), fopinion varchar(2000));
create table t_wf_hitaskinst_l (fid bigint, flocaleid varchar(10), fpresentassignee varchar(2000));
create table t_wf_execution_l (fid bigint, flocaleid varchar(10), fpresentassignee varchar(2000));
