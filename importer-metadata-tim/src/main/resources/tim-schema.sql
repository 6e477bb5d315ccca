-- TIM metadata schema: the tables and columns VariableDAOImpl reads and writes.

create table meta_variables (
    pointid            number(19) primary key,
    timtag             varchar2(255) not null,
    units              varchar2(255),
    ptdesc             varchar2(4000),
    datatype           varchar2(30),
    variable_status    varchar2(30) default 'NEW' not null,
    logging_required   char(1) default 'Y' not null,
    locked             char(1) default 'N' not null,
    obsolete_since_utc timestamp
);

create table variable_changes (
    change_id       number(19) primary key,
    pointid         number(19),
    old_name        varchar2(255) not null,
    new_name        varchar2(255) not null,
    new_unit        varchar2(255),
    new_description varchar2(4000),
    new_datatype    varchar2(30),
    status          varchar2(30) default 'NEW' not null,
    error_msg       varchar2(4000),
    status_at_utc   timestamp
);

create table meta_variables_name_stamps (
    pointid    number(19) not null,
    timtag     varchar2(255) not null,
    valid_from timestamp not null
);
