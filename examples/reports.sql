-- Metadata: clouds, apps, forms
insert into t_meta_bizcloud (fid) values ('C1');
insert into t_meta_bizcloud (fid) values ('C2');
insert into t_meta_bizcloud_l (fid, flocaleid, fname) values ('C1', 'zh_CN', '财务云');
insert into t_meta_bizcloud_l (fid, flocaleid, fname) values ('C2', 'zh_CN', '人力云');
insert into t_meta_bizapp (fid, fnumber, fbizcloudid) values ('A1', 'fi_gl', 'C1');
insert into t_meta_bizapp (fid, fnumber, fbizcloudid) values ('A2', 'hr_hrmp', 'C2');
insert into t_meta_bizapp (fid, fnumber, fbizcloudid) values ('A3', 'fi_ar', 'C1');
insert into t_meta_bizapp_l (fid, flocaleid, fname) values ('A1', 'zh_CN', '总账管理');
insert into t_meta_bizapp_l (fid, flocaleid, fname) values ('A2', 'zh_CN', '人事管理');
insert into t_meta_bizapp_l (fid, flocaleid, fname) values ('A3', 'zh_CN', '应收');
insert into t_meta_appruntime_l (fappid, flocaleid, fname) values ('fi_gl', 'zh_CN', '总账');
insert into t_meta_appruntime_l (fappid, flocaleid, fname) values ('hr_hrmp', 'zh_CN', '');
insert into t_meta_formdesign (fid, fnumber) values ('F1', 'bd_material');
insert into t_meta_formdesign (fid, fnumber, fmasterid) values ('F1X', 'bd_material_ext', 'F1');
insert into t_meta_formdesign (fid, fnumber) values ('F2', 'gl_voucher');
insert into t_meta_formdesign (fid, fnumber) values ('F3', 'gl_rpt');
insert into t_meta_formdesign (fid, fnumber) values ('F4', 'hr_person');
insert into t_meta_formdesign (fid, fnumber) values ('F5', 'bos_org');
insert into t_meta_formdesign (fid, fnumber) values ('F6', 'bos_department');
insert into t_meta_formdesign_l (fid, flocaleid, fname) values ('F1', 'zh_CN', '物料');
insert into t_meta_formdesign_l (fid, flocaleid, fname) values ('F2', 'zh_CN', '凭证');
insert into t_meta_formdesign_l (fid, flocaleid, fname) values ('F4', 'zh_CN', '人员');
insert into t_meta_mainentityinfo (fid, fbizappid) values ('bd_material', 'A1');
insert into t_meta_mainentityinfo (fid, fbizappid) values ('gl_rpt', 'A1');
insert into t_meta_mainentityinfo (fid, fbizappid) values ('hr_person', 'A2');
insert into t_perm_bizobjapp (fbizobjid, fbizappid) values ('gl_voucher', 'A1');
-- Function-permission items of the entities (gl_rpt has none)
insert into t_perm_permitem (fid) values ('P_VIEW');
insert into t_perm_permitem (fid) values ('P_EDIT');
insert into t_perm_functionperm (fentitytypeid, fpermitemid, fdentitytypeid) values ('bd_material', 'P_VIEW', 'F1');
insert into t_perm_functionperm (fentitytypeid, fpermitemid, fdentitytypeid) values ('gl_voucher', 'P_EDIT', 'F2');
insert into t_perm_functionperm (fentitytypeid, fpermitemid, fdentitytypeid) values ('hr_person', 'P_VIEW', 'F4');
-- Dimension types and orgs
insert into t_perm_ctrltype (fid, fbizobjectid) values ('T1', 'bos_org');
insert into t_perm_ctrltype (fid, fbizobjectid) values ('T2', 'bos_department');
insert into t_perm_ctrltype (fid, fbizobjectid) values ('T3', 'bos_objecttype');
insert into t_perm_ctrltype_l (fid, flocaleid, fname) values ('T1', 'zh_CN', '组织');
insert into t_perm_ctrltype_l (fid, flocaleid, fname) values ('T1', 'en_US', 'Org');
insert into t_perm_ctrltype_l (fid, flocaleid, fname) values ('T2', 'zh_CN', '部门');
insert into t_perm_ctrltype_l (fid, flocaleid, fname) values ('T3', 'zh_CN', '对象类型');
insert into t_org_org (fid, fnumber, fname) values (100000, 'o1', '总部');
insert into t_org_org (fid, fnumber, fname) values (100001, 'o2', '分部');
insert into t_org_org_l (fid, flocaleid, fname) values (100000, 'zh_CN', '总部');
insert into t_org_org_l (fid, flocaleid, fname) values (100001, 'zh_CN', '分部');
-- Roles and business role B1 (contains role R1; a grant of its own; a disabled permission)
insert into t_perm_role (fid, fnumber, fenable) values ('R1', 'r_fin', '1');
insert into t_perm_role (fid, fnumber, fenable) values ('R2', 'r_hr', '1');
insert into t_perm_role_l (fid, flocaleid, fname) values ('R1', 'zh_CN', '财务角色');
insert into t_perm_role_l (fid, flocaleid, fname) values ('R2', 'zh_CN', '人事角色');
insert into t_perm_roleperm (fid, froleid) values ('RP1', 'R1');
insert into t_perm_roleperm (fid, froleid) values ('RP2', 'R2');
insert into t_perm_rolepermdetial (fid, fpermitemid, fentitytypeid, fbizappid) values ('RP1', 'P_VIEW', 'bd_material', 'A1');
insert into t_perm_rolepermdetial (fid, fpermitemid, fentitytypeid, fbizappid) values ('RP1', 'P_EDIT', 'gl_voucher', 'A1');
insert into t_perm_rolepermdetial (fid, fpermitemid, fentitytypeid, fbizappid) values ('RP2', 'P_EDIT', 'hr_person', 'A2');
insert into t_perm_bizrole_l (fid, flocaleid, fname) values ('B1', 'zh_CN', '财务业务角色');
insert into t_perm_bizrolecomrole (fid, froleid) values ('B1', 'R1');
insert into t_perm_bizroleperm (fid, fpermitemid, fentitytypeid, fbizappid) values ('B1', 'P_EDIT', 'hr_person', 'A2');
insert into t_perm_bizroledisperm (fid, fpermitemid, fentitytypeid, fbizappid) values ('B1', 'P_VIEW', 'gl_voucher', 'A1');
insert into t_perm_bizroleorg (fid, forgid, fisincludesuborg) values ('B1', 100000, '1');
insert into t_perm_bizroleorg (fid, forgid, fisincludesuborg) values ('B1', 100001, '0');
-- User 20: a direct grant and a direct disable, role R1, business role B1, user group 7001
-- (common role R2 and business role B1); user 21: role R2 on department 501
insert into t_perm_userpermdetail (fuserid, fdimid, fisincludesub, fpermitemid, fentitytypeid, fbizappid, fdimtype) values (20, 100000, '0', 'P_VIEW', 'hr_person', 'A2', 'bos_org');
insert into t_perm_disfunperm (fuserid, forgid, fpermitemid, fentitytypeid, fbizappid) values (20, 100000, 'P_EDIT', 'gl_voucher', 'A1');
insert into t_perm_userrole (fuserid, forgid, fisincludesuborg, froleid, fdimtype) values (20, 100000, '1', 'R1', 'bos_org');
insert into t_perm_userrole (fuserid, forgid, froleid, fdimtype) values (21, 501, 'R2', 'bos_department');
insert into t_perm_userbizrole (fuserid, fbizroleid) values (20, 'B1');
insert into t_sec_usergroupstaff (fuserid, fusergroupid) values (20, 7001);
insert into t_sec_usergroup_l (fid, flocaleid, fname) values (7001, 'zh_CN', '财务组');
insert into t_perm_usrgrprole (fusrgrpid, froleid, fdimid) values (7001, 'R2', 100000);
insert into t_perm_usrgrpbizrole (fusrgrpid, fbizroleid) values (7001, 'B1');
-- Data rules: a direct rule of user 20; role R1's rule on gl_voucher and its property rule
-- (the material field of gl_voucher, by a rule on bd_material)
insert into t_perm_userdataperm (fuserid, forgid, fdatapermid) values (20, 100000, 'DP1');
insert into t_perm_datapermentry (fid, fbizappid, fentitytypeid, frule) values ('DP1', 'A1', 'gl_voucher', '{"filterRow":[{"fieldName":"billno","compareType":"like","value":[{"value":"PZ%"}]}]}');
insert into t_perm_roledatarules (froleid, fdatarulesid) values ('R1', 'DRS1');
insert into t_perm_datarules_entry (fid, fdataruleid, fbizappid, fentitynum) values ('DRS1', 'E1', 'A1', 'gl_voucher');
insert into t_perm_datarules_entry (fid, fdataruleid, fbizappid, fentitynum) values ('DRS1', 'E2', 'A1', 'gl_voucher');
insert into t_perm_datarule_entry (fid, fdataruleid, fpermitemid) values ('E1', 'DR1', 'P_VIEW');
insert into t_perm_datarule_prop (fid, fdataruleid, fpropentnum, fpropkey) values ('E2', 'DR2', 'bd_material', 'material');
insert into t_perm_datarule (fid, frule) values ('DR1', '{"filterRow":[{"fieldName":"billno","compareType":"=","value":[{"value":"PZ01"}]},{"fieldName":"material","compareType":"in","value":[{"value":"M1"},{"value":"M2"}],"logic":"1"}]}');
insert into t_perm_datarule (fid, frule) values ('DR2', '{"filterRow":[{"fieldName":"number","compareType":"like","value":[{"value":"M%"}]}]}');
-- Field permissions: user 20 may not view hr_person.salary; role R1 may not edit hr_person.phone
insert into t_perm_userfieldperm (fuserid, forgid, ffieldpermid) values (20, 100000, 'FP1');
insert into t_perm_rolefieldperm (froleid, ffieldpermid) values ('R1', 'FP2');
insert into t_perm_fieldpermdetail (fid, fbizappid, fentitytypeid, ffieldname, fcontrolmode) values ('FP1', 'A2', 'hr_person', 'salary', '10');
insert into t_perm_fieldpermdetail (fid, fbizappid, fentitytypeid, ffieldname, fcontrolmode) values ('FP2', 'A2', 'hr_person', 'phone', '20');
