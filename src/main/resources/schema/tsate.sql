-- Tables read and written by the SQL in the project's code (only the columns it uses).

CREATE TABLE IF NOT EXISTS t_tsate_param_setting (
    fid BIGINT NOT NULL PRIMARY KEY,
    fkey VARCHAR(255),
    fvalue VARCHAR(4000),
    ftype VARCHAR(1)
);

CREATE TABLE IF NOT EXISTS t_tsate_channel_config (
    fid BIGINT NOT NULL PRIMARY KEY,
    fdeclarechannel BIGINT,
    fenable CHAR(1)
);

CREATE TABLE IF NOT EXISTS t_tsate_declare_config (
    fid BIGINT NOT NULL PRIMARY KEY,
    fbillno VARCHAR(255),
    ftaxusername VARCHAR(255),
    ftaxpassword VARCHAR(1000),
    ftaxmanname VARCHAR(255),
    ftaxmanpassword VARCHAR(1000),
    ftelephone VARCHAR(255),
    flogintype VARCHAR(50),
    ftgzh BIGINT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS t_tsate_declare_conf_all (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(255),
    fgroupid BIGINT
);

CREATE TABLE IF NOT EXISTS t_tsate_sbpz_admin (
    fid BIGINT NOT NULL PRIMARY KEY,
    fdatasource VARCHAR(255),
    fsbqj TIMESTAMP,
    forgid BIGINT,
    fdeclaretype BIGINT,
    fskssqq TIMESTAMP,
    fskssqz TIMESTAMP,
    fisarchive VARCHAR(50)
);

CREATE TABLE IF NOT EXISTS t_tctb_template_type (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS t_tsate_setting_qxy_xh (
    fxh VARCHAR(255),
    fphone VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS t_tsate_tgzhpz (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmasterid BIGINT,
    fnumber VARCHAR(255),
    fname VARCHAR(255),
    fchannel VARCHAR(50),
    ftelephone VARCHAR(255),
    ftgzh VARCHAR(255),
    fbandstatus VARCHAR(50),
    fregisterstatus VARCHAR(50),
    fstatus CHAR(1),
    fenable CHAR(1),
    fcreatorid BIGINT,
    fmodifierid BIGINT,
    fcreatetime TIMESTAMP,
    fmodifytime TIMESTAMP
);
