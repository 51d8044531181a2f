-- Tables of the workflow database that the engine's SQL names, with the columns it uses.
create table t_wf_secuserrepeat (ftruename varchar(255), flocaleid varchar(10));
create table t_wf_task (fid bigint primary key, fbusinesskey varchar(50), fentitynumber varchar(80), fbilltype varchar(80), fentityname varchar(255));
create table t_evt_event (fid bigint primary key, fnumber varchar(80), fstatus char(1), fsource varchar(80), fentity varchar(80), ftype varchar(40));
create table t_evt_service (fid bigint primary key, fnumber varchar(80), fimplementation varchar(255), fapp varchar(50), finnerservice char(1), fstatus char(1));
create table t_evt_subscription (fid bigint primary key, fnumber varchar(80), feventnumber varchar(80), fevent bigint, fservice bigint, fservicenumber varchar(80), fserviceconfig varchar(4000), ferrorstrategy varchar(40), ferrornotify varchar(255), fexecutorvalue varchar(255), fexpression varchar(1000), fstatus char(1), fappid varchar(50), fexecutionstrategy char(1), feventsplitconfig varchar(1000));
