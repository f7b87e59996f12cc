-- Clouds, apps, business objects and permission items of the function-permission tree; the
-- admin users' t_sec_user rows; permission rows that the system-authority purge reaches.
insert into t_meta_bizcloud (fid, fvisible, fseq) values ('83bfebc800000bac', '1', 1), ('C2', '1', 2);
insert into t_meta_bizcloud_l (fid, flocaleid, fname) values ('83bfebc800000bac', 'zh_CN', '系统服务云'), ('C2', 'zh_CN', '财务云');
insert into t_meta_bizapp (fid, fnumber, fbizcloudid, ftype) values ('83bfebc8000037ac', 'bos_perm', '83bfebc800000bac', '0'), ('A2', 'bos_ext', '83bfebc800000bac', '1'), ('A3', 'gl', 'C2', '0');
insert into t_meta_bizapp_l (fid, flocaleid, fname) values ('83bfebc8000037ac', 'zh_CN', '权限管理'), ('A2', 'zh_CN', '扩展应用'), ('A3', 'zh_CN', '总账');
insert into t_perm_bizobjapp (fbizobjid, fbizappid) values ('perm_role', '83bfebc8000037ac'), ('perm_admin', '83bfebc8000037ac'), ('gl_voucher', 'A3');
insert into t_meta_formdesign (fid, fnumber) values ('F1', 'perm_role'), ('F2', 'perm_admin'), ('F3', 'gl_voucher');
insert into t_meta_formdesign_l (fid, flocaleid, fname) values ('F1', 'zh_CN', '角色'), ('F2', 'zh_CN', '管理员'), ('F3', 'zh_CN', '凭证');
insert into t_perm_functionperm (fentitytypeid, fpermitemid) values ('perm_role', '80513208000000ac'), ('perm_role', '4715a0df000000ac'), ('perm_admin', '80513208000000ac'), ('gl_voucher', '80513208000000ac'), ('gl_voucher', '47150e89000000ac');
insert into t_sec_user (fid, fenable) values (1, '1'), (2, '1'), (3, '1');
insert into t_perm_userperm (fid) values ('UP1'), ('UP2'), ('UP3');
insert into t_perm_userpermdetail (fid, fuserid, fdimid, fpermitemid, fentitytypeid, fbizappid) values ('UP1', 20, 100000, '80513208000000ac', 'perm_role', '83bfebc8000037ac'), ('UP2', 20, 100000, '80513208000000ac', 'gl_voucher', 'A3'), ('UP3', 21, 100000, '80513208000000ac', 'perm_role', '83bfebc8000037ac');
insert into t_perm_rolepermdetial (fid, fpermitemid, fentitytypeid, fbizappid) values ('RP1', '80513208000000ac', 'perm_role', '83bfebc8000037ac'), ('RP2', '80513208000000ac', 'gl_voucher', 'A3');
insert into t_perm_datarules_entry (fentryid, fid, fdataruleid, fbizappid, fentitynum) values (1, 9, 501, '83bfebc8000037ac', 'perm_role'), (2, 9, 502, 'A3', 'gl_voucher');
insert into t_perm_datarule (fid) values (501), (502);
insert into t_perm_bizroleperm (fid, fpermitemid, fentitytypeid, fbizappid) values (1, '80513208000000ac', 'perm_role', '83bfebc8000037ac'), (2, '80513208000000ac', 'gl_voucher', 'A3');
