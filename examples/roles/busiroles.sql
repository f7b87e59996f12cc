select 'perm', fid from t_perm_bizroleperm;
select 'disperm', fid from t_perm_bizroledisperm;
select 'org', fid from t_perm_bizroleorg;
select 'comrole', fid from t_perm_bizrolecomrole;
select 'user', fuserid, fbizroleid from t_perm_userbizrole;
