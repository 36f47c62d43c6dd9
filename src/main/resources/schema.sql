-- The log module's tables, with the basedata tables its lists read. Entity "bos_x" is table "t_x",
-- field "f" is column "ff", and a basedata field "user" is column "fuserid".
create table if not exists t_log_operation (fid bigint primary key, fuserid bigint, forgid bigint,
    fbizappid varchar(64), fbizobjid varchar(64), fkeyword varchar(255), fopname varchar(255),
    fopkey varchar(64), fopproj varchar(64), fopres varchar(255), fstatus varchar(16), foptime timestamp,
    fclienttype varchar(32), fclientip varchar(64), fusertype varchar(16), fopdesc varchar(2000),
    fopdescproj varchar(64), fopdescres varchar(255), fopdescargs varchar(2000));
create table if not exists t_log_login (fid bigint primary key, fuserid bigint, fusername varchar(255),
    fopdate timestamp, fclienttype varchar(32), fclientip varchar(64));
create table if not exists T_LOG_APPSETTING (FID bigint primary key, FAPPLOGRETAINDAYS int, FOPUSERFORMAT varchar(64));
create table if not exists t_log_settings (fid bigint primary key, fopuserformat varchar(64), fusertype varchar(16));
create table if not exists t_log_index (fid bigint primary key, fname varchar(255), fcreatetime timestamp,
    fstatus varchar(8), fstrategy int);
create table if not exists t_log_archivesetting (fid bigint primary key, fstatus varchar(8), fday int, ftablename varchar(64));
create table if not exists t_user (fid bigint primary key, fname varchar(255), fnumber varchar(64), fusername varchar(64));
create table if not exists t_org (fid bigint primary key, fname varchar(255));
create table if not exists t_devportal_bizapp (fid varchar(64) primary key, fname varchar(255));
create table if not exists t_entityobject (fid varchar(64) primary key, fnumber varchar(64), fname varchar(255));
