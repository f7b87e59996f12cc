-- The platform database's tables that the project's SQL names, in their plainest types.
create table if not exists t_meta_formdesign (fid varchar(36) primary key, fnumber varchar(100), fmasterid varchar(36) default ' ');
create table if not exists t_meta_formdesign_l (fid varchar(36), flocaleid varchar(10), fname varchar(200));
create table if not exists t_perm_role (fid varchar(36) primary key, fnumber varchar(100), fenable char(1) default '1');
create table if not exists t_perm_roleperm (fid varchar(36) primary key, froleid varchar(36));
create table if not exists t_perm_rolepermdetial (fid varchar(36), fpermitemid varchar(36), fentitytypeid varchar(100), fbizappid varchar(36));
create table if not exists t_perm_userrole (fuserid bigint, forgid bigint, fisincludesuborg char(1) default '0', froleid varchar(36), fdimtype varchar(100) default 'DIM_ORG');
create table if not exists t_perm_userpermdetail (fuserid bigint, fdimid bigint, fisincludesub char(1) default '0', fpermitemid varchar(36), fentitytypeid varchar(100), fbizappid varchar(36), fdimtype varchar(100) default 'DIM_ORG');
create table if not exists t_sec_user_u (fid bigint, fisforbidden char(1) default '0');
