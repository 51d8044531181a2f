-- Tables of the workflow database that the engine's SQL names, with the columns it uses.
create table t_wf_secuserrepeat (ftruename varchar(255), flocaleid varchar(10));
create table t_wf_task (fid bigint primary key, fbusinesskey varchar(50), fentitynumber varchar(80), fbilltype varchar(80), fentityname varchar(255));
create table t_evt_event (fid bigint primary key, fnumber varchar(80), fstatus varchar(1));
