-- ISCB route: the tables the push tasks read
CREATE TABLE IF NOT EXISTS t_iscb_runtime_stat (fdcr_total_count bigint, fdcr_failed_count bigint, fdct_total_count bigint,
  fdct_failed_count bigint, fdcw_total_count bigint, fdcw_failed_count bigint, fapi_total_count bigint, fapi_failed_count bigint,
  fsf_total_count bigint, fsf_failed_count bigint, fmq_pubished_count bigint, fmq_consumed_count bigint,
  fmq_published_bytes bigint, fmq_consumed_bytes bigint, fperiod_hour int, fperiod_day int, fperiod_week int,
  fperiod_month int, fperiod_quarter int, fperiod_year int, fserver varchar(100), fcreated_time timestamp,
  fdf_stream_count bigint, fdf_execute_count bigint, fdf_execute_failed bigint, fdf_fiber_count bigint, fdf_fiber_complete bigint);
CREATE TABLE IF NOT EXISTS t_isc_runtime_push_log (fid bigint PRIMARY KEY, fcreate_time timestamp, fend int, fcount int,
  fstart_time timestamp, fend_time timestamp, fstate char(1));
CREATE TABLE IF NOT EXISTS t_iscb_app_param (fname varchar(100), fvalue varchar(255));
CREATE TABLE IF NOT EXISTS t_isc_data_copy_trigger (fid bigint PRIMARY KEY, fnumber varchar(100), ftrigger_type varchar(20),
  ftrace_all char(1), ftrigged_time timestamp, ftotal_count int, fthread_ubound int, ftasksize int, fbatch_size int,
  fretry_count_str varchar(100), fretry_interval int, fdisable_trace char(1), finterval varchar(20), fschedule varchar(255),
  fvalidated_time timestamp, fexpired_time timestamp, fevents varchar(255), ftimestamp_field varchar(100), fmutex_name varchar(100));
CREATE TABLE IF NOT EXISTS t_isc_data_copy_trigger_l (fid bigint, flocaleid varchar(10), fname varchar(255));
CREATE TABLE IF NOT EXISTS t_iscb_data_copy (fid bigint PRIMARY KEY, fnumber varchar(100), frecord_oid_log char(1),
  frecord_oid_mappings char(1), fsupports_file_copy char(1), fmode varchar(50));
CREATE TABLE IF NOT EXISTS t_iscb_data_copy_l (fid bigint, flocaleid varchar(10), fname varchar(255));
CREATE TABLE IF NOT EXISTS t_isc_service_flow (fid bigint PRIMARY KEY, fnumber varchar(100), floglevel varchar(20),
  finit_mode varchar(20), fdisable_trace char(1));
CREATE TABLE IF NOT EXISTS t_isc_service_flow_l (fid bigint, flocaleid varchar(10), fname varchar(255));
CREATE TABLE IF NOT EXISTS t_isc_data_comp (fid bigint PRIMARY KEY, fnumber varchar(100), fstrategy varchar(50), fdata_copy bigint,
  ftrigger bigint, fauto_compensate char(1), fisv varchar(100), fsource_trace char(1), fsource_tenant varchar(100),
  fprotect_level varchar(20));
CREATE TABLE IF NOT EXISTS t_isc_data_comp_l (fid bigint, flocaleid varchar(10), fname varchar(255));
CREATE TABLE IF NOT EXISTS t_isc_api_invoke_stat (fid bigint PRIMARY KEY, fapi_type varchar(50), fapi_number varchar(100),
  fapi_name varchar(255), fapi_state varchar(20), finvoke_count bigint, fsuccess_count bigint, ffailed_count bigint,
  flast_invoke_time timestamp);
CREATE TABLE IF NOT EXISTS t_isc_database_link (fid bigint PRIMARY KEY, fnumber varchar(100), fdatabase_type varchar(50),
  fstate char(1), fcreate_time timestamp);
CREATE TABLE IF NOT EXISTS t_isc_database_link_l (fid bigint, flocaleid varchar(10), fname varchar(255));
CREATE TABLE IF NOT EXISTS t_iscb_connection_type (fid bigint PRIMARY KEY, fnumber varchar(50), flicense_group varchar(20));
CREATE TABLE IF NOT EXISTS t_iscb_connection_type_l (fid bigint, flocaleid varchar(10), fname varchar(255));
CREATE TABLE IF NOT EXISTS t_isc_data_copy_exec_log (fcreated_time timestamp);
CREATE TABLE IF NOT EXISTS t_isc_datasource (fid bigint PRIMARY KEY);
CREATE TABLE IF NOT EXISTS t_isc_dataschema (fid bigint PRIMARY KEY, ftype varchar(50));
CREATE TABLE IF NOT EXISTS t_isc_value_conver_rule (fid bigint PRIMARY KEY, frule_type varchar(20));
CREATE TABLE IF NOT EXISTS t_iscb_apic_by_meta_data (fid bigint PRIMARY KEY);
CREATE TABLE IF NOT EXISTS t_iscb_apic_by_dc_schema (fid bigint PRIMARY KEY);
CREATE TABLE IF NOT EXISTS t_iscb_apic_by_dc_trigger (fid bigint PRIMARY KEY);
CREATE TABLE IF NOT EXISTS t_iscb_apic_by_vc (fid bigint PRIMARY KEY);
CREATE TABLE IF NOT EXISTS t_iscb_apic_by_sf (fid bigint PRIMARY KEY);
CREATE TABLE IF NOT EXISTS t_iscb_external_api (fid bigint PRIMARY KEY);
CREATE TABLE IF NOT EXISTS t_iscb_apic_webapi (fid bigint PRIMARY KEY);
CREATE TABLE IF NOT EXISTS t_iscb_mservice_api (fid bigint PRIMARY KEY);
CREATE TABLE IF NOT EXISTS t_iscb_apic_script (fid bigint PRIMARY KEY);
CREATE TABLE IF NOT EXISTS t_iscb_mq_server (fid bigint PRIMARY KEY, fnumber varchar(100), ftype varchar(50), fcreate_time timestamp);
CREATE TABLE IF NOT EXISTS t_iscb_mq_server_l (fid bigint, flocaleid varchar(10), fname varchar(255));
CREATE TABLE IF NOT EXISTS t_iscb_mq_subscriber (fid bigint PRIMARY KEY);
CREATE TABLE IF NOT EXISTS t_iscb_mq_publisher (fid bigint PRIMARY KEY);
CREATE TABLE IF NOT EXISTS t_iscb_mq_bill_data_sub (fid bigint PRIMARY KEY);
CREATE TABLE IF NOT EXISTS t_iscb_mq_bill_data_pub (fid bigint PRIMARY KEY);
CREATE TABLE IF NOT EXISTS t_iscb_export_file (fid bigint PRIMARY KEY);
CREATE TABLE IF NOT EXISTS t_iscb_import_file (fid bigint PRIMARY KEY);
CREATE TABLE IF NOT EXISTS t_iscx_res_main (fid bigint PRIMARY KEY, ftype varchar(50));
CREATE TABLE IF NOT EXISTS t_dbc_database_comp (ftable_count bigint, fbytes_count bigint, felapsed_time bigint, fstart_time timestamp);
CREATE TABLE IF NOT EXISTS t_dbc_database_copy (ftable_count bigint, fbytes_count bigint, felapsed_time bigint, fstart_time timestamp);
CREATE TABLE IF NOT EXISTS t_iscx_datax_trigger (fid bigint PRIMARY KEY, fnumber varchar(100), fname varchar(255), fmax_threads int,
  fwork_area_size int, flog_level varchar(20), fcheckpoint char(1), fmax_retry_times int, fretry_interval int,
  ffailed_notice char(1), fsuccess_notice char(1), fjob_mutex bigint, fevent_type varchar(50));
CREATE TABLE IF NOT EXISTS t_isc_job_mutex (fid bigint PRIMARY KEY, fnumber varchar(100));
CREATE TABLE IF NOT EXISTS t_iscx_datax_connector (fid bigint, fconnector_name varchar(255));
CREATE TABLE IF NOT EXISTS t_isc_res_consume_stat (fres_type varchar(50), fres_number varchar(100), fremark varchar(255),
  favg_consume_time bigint, frecord_time timestamp);
-- the tenant's licence grant: at most one row
CREATE TABLE IF NOT EXISTS t_isc_license (ffile_type varchar(10), fversion varchar(50), fexpired_date timestamp, fcount int,
  fsn varchar(100));
