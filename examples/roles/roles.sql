select 'userrole', fuserid, froleid from t_perm_userrole;
select 'roleperm', fid, froleid from t_perm_roleperm;
select 'detail', fid from t_perm_rolepermdetial;
select 'comrole', fid, froleid from t_perm_bizrolecomrole;
