-- 系统表结构，启动时执行
create table if not exists sys_services (
    serviceid bigint auto_increment primary key,
    classname varchar(100),
    isused tinyint(1) default 0,
    remarks varchar(255),
    lastruntime datetime,
    type varchar(20),
    count int,
    time varchar(20),
    successed int,
    timelong bigint
);
create table if not exists sys_objectcols (
    sys_objectcolsid bigint auto_increment primary key,
    table_name varchar(100),
    column_name varchar(100),
    column_type varchar(50),
    numeric_precision int,
    numeric_scale int
);
create table if not exists sys_parameter (
    sys_parameterid bigint auto_increment primary key,
    name varchar(100),
    value varchar(1000)
);
create table if not exists sys_datasource (
    sys_datasourceid bigint auto_increment primary key,
    datakey varchar(100),
    dbname varchar(100),
    isdataarchive tinyint(1) default 0,
    driver varchar(255),
    username varchar(100),
    password varchar(100),
    url varchar(255)
);
create table if not exists sys_dataarchiving (
    sys_dataarchivingid bigint auto_increment primary key,
    table_name varchar(100),
    sqlcondition varchar(1000),
    foreign_table text,
    issite tinyint(1) default 0,
    isopen tinyint(1) default 0
);
create table if not exists sys_site (
    sys_siteid bigint auto_increment primary key,
    siteid varchar(50)
);
create table if not exists sys_attachment (
    attachmentid bigint auto_increment primary key,
    parentid bigint,
    siteid varchar(50),
    createby varchar(50),
    type varchar(50),
    postfix varchar(50),
    serialnumber varchar(255),
    document varchar(255),
    url varchar(1000),
    contentlength bigint,
    mpctaskid varchar(100),
    mpctaskstatus int default 0
);
create table if not exists sys_mq (
    sys_mqid bigint auto_increment primary key,
    serveruri varchar(255),
    clientid varchar(100),
    username varchar(100),
    password varchar(100),
    topic varchar(255) default '#'
);
create table if not exists sys_msgprotocol (
    sys_msgprotocolid bigint auto_increment primary key,
    protocoltype varchar(50),
    issystem tinyint(1) default 0,
    jarpath varchar(255)
);
create table if not exists w_device (
    w_deviceid bigint auto_increment primary key,
    siteid varchar(50),
    w_productid bigint,
    isfeedback tinyint(1) default 0,
    isused tinyint(1) default 0,
    sys_msgprotocolid bigint,
    serialnumber varchar(100)
);
create table if not exists w_device_topics (
    w_device_topicsid bigint auto_increment primary key,
    siteid varchar(50),
    w_deviceid bigint,
    topic varchar(255)
);
create table if not exists w_device_topics_log (
    w_device_topics_logid bigint auto_increment primary key,
    topic varchar(255),
    content text,
    createdate datetime
);
create table if not exists w_topics_statistics (
    w_topics_statisticsid bigint auto_increment primary key,
    topic varchar(255),
    times bigint default 0,
    `date` date,
    lasttime datetime
);
create table if not exists w_function_queue (
    w_function_queueid bigint auto_increment primary key,
    msgid varchar(100),
    isreceive tinyint(1) default 0,
    receivetime bigint
);
create table if not exists w_dataparam (
    w_dataparamid bigint auto_increment primary key,
    siteid varchar(50),
    ownertable varchar(100),
    ownerid bigint,
    param varchar(100),
    datatype varchar(20),
    rwtype int,
    lastvalue varchar(1000),
    lastvaluetime bigint
);
