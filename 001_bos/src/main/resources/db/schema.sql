-- Tables of the workflow database that the engine's SQL names, with the columns it uses.
create table t_wf_secuserrepeat (ftruename varchar(255), flocaleid varchar(10));
create table t_wf_task (fid bigint primary key, fbusinesskey varchar(50), fentitynumber varchar(80), fbilltype varchar(80), fentityname varchar(255), fstarterid bigint, fsenderid bigint, fcreatedate timestamp);
create table t_wf_execution (fbusinesskey varchar(50), fstartuserid bigint, fcreatorid bigint, fmodifierid bigint, fcreatedate timestamp);
create table t_wf_hiprocinst (fbusinesskey varchar(50), fstartuserid bigint, fcreatorid bigint, fmodifierid bigint, fcreatedate timestamp);
create table t_wf_hicomment (fbusinesskey varchar(50), fuserid bigint, ftime timestamp);
create table t_wf_participant (fprocinstid bigint, fuserid bigint, fcreatedate timestamp);
create table t_wf_hitaskinst (fbusinesskey varchar(50), fassignee bigint, fstarterid bigint, fcreatedate timestamp, fendtime timestamp);
create table t_wf_hiparticipant (fprocinstid bigint, fuserid bigint, fcreatedate timestamp, fendtime timestamp);
create table t_wf_hiactinst (fprocinstid bigint, fassignee bigint, fcreatedate timestamp, fendtime timestamp);
create table t_wf_evtlog (fbusinesskey varchar(50), fuserid bigint, ftimestamp timestamp, fcreatedate timestamp);
create table t_wf_himessage (fid bigint primary key, fsendtime timestamp, fcreatedate timestamp);
create table t_wf_himsgreceiver (fmessageid bigint, freceiverid bigint);
create table t_wf_message (fid bigint primary key, fsendtime timestamp, fcreatedate timestamp);
create table t_wf_msgreceiver (fmessageid bigint, freceiverid bigint);
create table t_wf_procdef (fid bigint primary key, fenable varchar(20));
create table t_wf_procdefinfo (fprocdefid bigint, fentitynumber varchar(80), foperation varchar(80));
create table t_evt_event (fid bigint primary key, fnumber varchar(255), fstatus varchar(10), fentity varchar(80));
create table t_evt_subscription (fevent bigint, fstatus varchar(10));
