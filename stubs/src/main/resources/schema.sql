-- Stand-in for the platform's database: the tables that the module's own SQL names and that no entity type declares.
CREATE TABLE IF NOT EXISTS t_bas_filepathmapping (ffileid VARCHAR, fpath VARCHAR);
CREATE TABLE IF NOT EXISTS t_bas_imagefilepathmapping (ffileid VARCHAR, fpath VARCHAR);
CREATE TABLE IF NOT EXISTS t_bas_printtplinfo (fid BIGINT PRIMARY KEY, fprinttplid VARCHAR, fbillformid VARCHAR,
	fcreatetime TIMESTAMP, fmodifytime TIMESTAMP, fmodifierid BIGINT, fcreatorid BIGINT, fenable VARCHAR, fname VARCHAR, fnumber VARCHAR);
CREATE TABLE IF NOT EXISTS t_meta_scriptrelpage (fid BIGINT PRIMARY KEY, fpageid VARCHAR, fscriptid VARCHAR, fenable VARCHAR);
CREATE TABLE IF NOT EXISTS t_bas_billfilemapping (fid BIGINT AUTO_INCREMENT PRIMARY KEY, fpath VARCHAR, ftype VARCHAR, fentitynum VARCHAR,
	fbillpkid VARCHAR, ffieldkey VARCHAR);
