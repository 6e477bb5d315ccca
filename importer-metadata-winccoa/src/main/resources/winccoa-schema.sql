-- WinCC OA schema: the metadata tables the metadata program reads and writes, and the
-- transfer tables, view, sequence and data tables of the producer program and the
-- retransmission shell.

create table meta_variable_categories (
    data_category_id       number(19) primary key,
    data_transfer_group_id number(19) not null
);

create table meta_variables (
    variable_id        number(19) primary key,
    variable_name      varchar2(255) not null,
    element_id         number(19) not null,
    owner              varchar2(255),
    unit               varchar2(255),
    description        varchar2(4000),
    rdb_source         varchar2(30) not null,
    data_category_id   number(19) not null,
    variable_status    varchar2(30) default 'NEW' not null,
    logging_required   char(1) default 'Y' not null,
    locked             char(1) default 'N' not null,
    obsolete_since_utc timestamp
);

create table variable_changes (
    change_id       number(19) primary key,
    group_id        number(19),
    old_name        varchar2(255) not null,
    new_name        varchar2(255) not null,
    new_unit        varchar2(255),
    new_description varchar2(4000),
    status          varchar2(30) default 'NEW' not null,
    error_msg       varchar2(4000),
    status_at_utc   timestamp
);

-- Local hierarchies: hierarchy_path is the full path of the node (parent path and name).
create table meta_hierarchies (
    hierarchy_id        number(19) primary key,
    parent_hierarchy_id number(19),
    hierarchy_name      varchar2(255) not null,
    hierarchy_path      varchar2(4000) not null,
    description         varchar2(4000),
    registered          char(1) default 'N' not null
);

create table meta_hierarchy_variables (
    hierarchy_id number(19) not null,
    variable_id  number(19) not null,
    registered   char(1) default 'N' not null,
    primary key (hierarchy_id, variable_id)
);

-- Transfer state per variable; a variable is transferred only with a row here.
create table nxcals_transfer_var_statuses (
    variable_id            number(19) primary key,
    last_logged_utc_stamp  timestamp default timestamp '1970-01-01 00:00:00' not null,
    last_checked_utc_stamp timestamp,
    locked_due             varchar2(4000)
);

-- Variables to transfer: logged, not obsolete, not locked for a pending rename.
create view v_nxcals_transfer_variables as
select mv.variable_id, mv.variable_name, mv.element_id, mv.variable_status,
       mv.rdb_source data_table_name, mvc.data_transfer_group_id,
       s.last_logged_utc_stamp, s.last_checked_utc_stamp, s.locked_due
  from meta_variables mv
  join meta_variable_categories mvc on mvc.data_category_id = mv.data_category_id
  join nxcals_transfer_var_statuses s on s.variable_id = mv.variable_id
 where mv.logging_required = 'Y'
   and mv.locked = 'N'
   and mv.obsolete_since_utc is null;

create table data_transfer_group_con (
    data_transfer_group_id number(19) primary key,
    node_connection        varchar2(30)
);

create table nxcals_transfer_job_statuses (
    group_id             number(19) primary key,
    job_id               number(19),
    host_name            varchar2(255),
    enabled              char(1),
    state                varchar2(30),
    last_start_utc_stamp timestamp,
    next_start_utc_stamp timestamp,
    last_run_duration    interval day to second
);

create sequence audit_session_id_seq;

create table audit_sessions (
    audit_session_id        number(19) primary key,
    audit_session_start_utc timestamp,
    audit_session_end_utc   timestamp,
    audit_session_type      varchar2(255)
);

create table audit_operations (
    audit_session_id number(19) not null,
    op_type          varchar2(100),
    time_in_s        number,
    no_of_recs       number(19)
);

create table audit_nxcals_var_transfers (
    variable_id             number(19) not null,
    audit_session_id        number(19) not null,
    first_checked_utc_stamp timestamp,
    last_logged_utc_stamp   timestamp,
    last_checked_utc_stamp  timestamp,
    no_recs_logged          number(19)
);

-- Data tables (rdb_source of the variables): values of the elements over time.
create table di_01 (
    element_id   number(19) not null,
    ts           timestamp not null,
    value_number binary_double
);

create table di_02 (
    element_id   number(19) not null,
    ts           timestamp not null,
    value_number binary_double
);
