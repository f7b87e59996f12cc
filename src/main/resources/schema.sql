-- The platform database's tables that the project's SQL names, in their plainest types.
create table if not exists t_meta_formdesign (fid varchar(36) primary key, fnumber varchar(100), fmasterid varchar(36) default ' ');
create table if not exists t_meta_formdesign_l (fid varchar(36), flocaleid varchar(10), fname varchar(200));
create table if not exists t_perm_role (fid varchar(36) primary key, fnumber varchar(100), fenable char(1) default '1');
create table if not exists t_perm_roleperm (fid varchar(36) primary key, froleid varchar(36));
create table if not exists t_perm_rolepermdetial (fid varchar(36), fpermitemid varchar(36), fentitytypeid varchar(100), fbizappid varchar(36));
create table if not exists t_perm_userrole (fuserid bigint, forgid bigint, fisincludesuborg char(1) default '0', froleid varchar(36), fdimtype varchar(100) default 'DIM_ORG');
create table if not exists t_perm_userpermdetail (fuserid bigint, fdimid bigint, fisincludesub char(1) default '0', fpermitemid varchar(36), fentitytypeid varchar(100), fbizappid varchar(36), fdimtype varchar(100) default 'DIM_ORG');
alter table t_perm_userrole add column if not exists fsource varchar(10) default '1';
alter table t_perm_userrole add column if not exists fstarttime timestamp;
alter table t_perm_userrole add column if not exists fendtime timestamp;
create table if not exists t_perm_usrgrprole (fusrgrpid bigint, froleid varchar(36), fdimid bigint, fincludesub char(1) default '0', fdimtype varchar(100) default 'DIM_ORG');
create table if not exists t_perm_disfunperm (fid varchar(36), fbizroleid varchar(36) default '0', fbizappid varchar(36), fpermitemid varchar(36), fentitytypeid varchar(100), forgid bigint, fuserid bigint, fisincludesuborg char(1) default '0', fdimtype varchar(100) default 'DIM_ORG', fsource varchar(10), ffrom varchar(10) default '0', fentryid varchar(36) default ' ');
create table if not exists t_perm_roledatarules (froleid varchar(36), fdatarulesid varchar(36));
create table if not exists t_perm_datarules_entry (fid varchar(36), fdataruleid varchar(36), fbizappid varchar(36), fentitynum varchar(100));
create table if not exists t_perm_roledataperm (froleid varchar(36), fdatapermid varchar(36));
create table if not exists t_perm_datapermentry (fid varchar(36), fbizappid varchar(36), fentitytypeid varchar(100), frule varchar(4000));
create table if not exists t_meta_bizapp (fid varchar(36) primary key, fnumber varchar(100), fbizcloudid varchar(36), fmasterid varchar(36) default ' ', finheritpath varchar(2000) default ' ', fdeploystatus char(1) default '2', fvisible char(1) default '1', ftype char(1) default '0');
create table if not exists t_meta_mainentityinfo (fid varchar(100) primary key, fdentityid varchar(36), fistemplate char(1) default '0', fmodeltype varchar(50), fbizappid varchar(36));
