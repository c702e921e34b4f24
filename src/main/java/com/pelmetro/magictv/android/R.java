package com.pelmetro.magictv.android;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int mediacontroller_bg=0x7f050000;
        public static final int mediacontroller_bg_pressed=0x7f050001;
        public static final int transparent=0x7f050002;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int icon=0x7f020001;
        public static final int mediacontroller_button=0x7f020002;
        public static final int mediacontroller_pause=0x7f020003;
        public static final int mediacontroller_play=0x7f020004;
        public static final int scrubber_control_disabled_holo=0x7f020005;
        public static final int scrubber_control_focused_holo=0x7f020006;
        public static final int scrubber_control_normal_holo=0x7f020007;
        public static final int scrubber_control_pressed_holo=0x7f020008;
        public static final int scrubber_control_selector_holo=0x7f020009;
        public static final int scrubber_primary_holo=0x7f02000a;
        public static final int scrubber_progress_horizontal_holo_dark=0x7f02000b;
        public static final int scrubber_secondary_holo=0x7f02000c;
        public static final int scrubber_track_holo_dark=0x7f02000d;
    }
    public static final class id {
        public static final int ch_0=0x7f080017;
        public static final int ch_1=0x7f08000d;
        public static final int ch_2=0x7f08000e;
        public static final int ch_3=0x7f08000f;
        public static final int ch_4=0x7f080010;
        public static final int ch_5=0x7f080011;
        public static final int ch_6=0x7f080012;
        public static final int ch_7=0x7f080013;
        public static final int ch_8=0x7f080014;
        public static final int ch_9=0x7f080015;
        public static final int ch_ar=0x7f080016;
        public static final int ch_more=0x7f080018;
        public static final int d1m=0x7f08001d;
        public static final int d30s=0x7f08001e;
        public static final int d5m=0x7f08001c;
        public static final int i1m=0x7f080021;
        public static final int i30s=0x7f080020;
        public static final int i5m=0x7f080022;
        public static final int id_1=0x7f080009;
        public static final int id_2=0x7f08000a;
        public static final int id_3=0x7f08000b;
        public static final int id_4=0x7f080008;
        public static final int id_5=0x7f080019;
        public static final int id_6=0x7f08001a;
        public static final int id_7=0x7f08001b;
        public static final int id_8=0x7f080023;
        public static final int layout=0x7f080007;
        public static final int mediacontroller_file_name=0x7f080005;
        public static final int mediacontroller_play_pause=0x7f080001;
        public static final int mediacontroller_seekbar=0x7f080004;
        public static final int mediacontroller_time_current=0x7f080002;
        public static final int mediacontroller_time_total=0x7f080003;
        public static final int pauseButton=0x7f08000c;
        public static final int settime=0x7f08001f;
        public static final int summary=0x7f080000;
        public static final int surface=0x7f080006;
        public static final int surface_view_native=0x7f080024;
    }
    public static final class layout {
        public static final int listitem=0x7f030000;
        public static final int main=0x7f030001;
        public static final int mainlist=0x7f030002;
        public static final int mediacontroller=0x7f030003;
        public static final int mediaplayer=0x7f030004;
        public static final int simple_list_item_activated_1=0x7f030005;
        public static final int videoview=0x7f030006;
        public static final int videoview_bad=0x7f030007;
    }
    public static final class raw {
        public static final int libarm=0x7f040000;
    }
    public static final class string {
        public static final int VideoView_error_button=0x7f060000;
        public static final int VideoView_error_text_invalid_progressive_playback=0x7f060001;
        public static final int VideoView_error_text_unknown=0x7f060002;
        public static final int VideoView_error_title=0x7f060003;
        public static final int app_name=0x7f060004;
        public static final int app_name_free=0x7f060005;
        public static final int cla_m_0=0x7f060006;
        public static final int cla_title=0x7f060007;
        public static final int close=0x7f060008;
        public static final int error=0x7f060009;
        public static final int ma_64k=0x7f06000a;
        public static final int ma_cl_ae=0x7f06000b;
        public static final int ma_cl_da=0x7f06000c;
        public static final int ma_cl_msg=0x7f06000d;
        public static final int ma_cm_d=0x7f06000e;
        public static final int ma_cm_e=0x7f06000f;
        public static final int ma_cq_desc=0x7f060010;
        public static final int ma_cq_m=0x7f060011;
        public static final int ma_cq_same=0x7f060012;
        public static final int ma_cq_w=0x7f060013;
        public static final int ma_e_uhe=0x7f060014;
        public static final int ma_ed_global=0x7f060015;
        public static final int ma_gqs_global=0x7f060016;
        public static final int ma_m_a=0x7f060017;
        public static final int ma_m_d=0x7f060018;
        public static final int ma_m_p=0x7f060019;
        public static final int ma_m_q=0x7f06001a;
        public static final int ma_odc_msg=0x7f06001b;
        public static final int ma_p_na=0x7f06001c;
        public static final int ma_p_s=0x7f06001d;
        public static final int ma_p_v=0x7f06001e;
        public static final int ma_p_x=0x7f06001f;
        public static final int ma_ui_host=0x7f060020;
        public static final int ma_ui_host_hint=0x7f060021;
        public static final int ma_ui_list_pr=0x7f060022;
        public static final int ma_ui_list_sc=0x7f060023;
        public static final int ma_ui_port=0x7f060024;
        public static final int ma_ui_port_hint=0x7f060025;
        public static final int ma_ui_scan=0x7f060026;
        public static final int ma_v_nc=0x7f060027;
        public static final int ma_v_ni=0x7f060028;
        public static final int ma_vq_title=0x7f060029;
        public static final int mediacontroller_play_pause=0x7f06002a;
        public static final int permission_group_tools_description=0x7f06002b;
        public static final int permission_group_tools_label=0x7f06002c;
        public static final int permission_receive_messages_description=0x7f06002d;
        public static final int permission_receive_messages_label=0x7f06002e;
        public static final int permission_write_providers_description=0x7f06002f;
        public static final int permission_write_providers_label=0x7f060030;
        public static final int rla_no_msg=0x7f060031;
        public static final int rla_title=0x7f060032;
        public static final int rls_format=0x7f060033;
        public static final int version_name=0x7f060034;
        public static final int vitamio_init_decoders=0x7f060035;
        public static final int vitamio_library_app_name=0x7f060036;
        public static final int vva_ad_msg=0x7f060037;
        public static final int vva_badskip=0x7f060038;
        public static final int vva_buffer=0x7f060039;
        public static final int vva_ca_d=0x7f06003a;
        public static final int vva_ca_msg=0x7f06003b;
        public static final int vva_ca_title=0x7f06003c;
        public static final int vva_connect=0x7f06003d;
        public static final int vva_cq_desc=0x7f06003e;
        public static final int vva_disconnect=0x7f06003f;
        public static final int vva_fail=0x7f060040;
        public static final int vva_free_title=0x7f060041;
        public static final int vva_lock=0x7f060042;
        public static final int vva_locked=0x7f060043;
        public static final int vva_logoff=0x7f060044;
        public static final int vva_m_0=0x7f060045;
        public static final int vva_m_1=0x7f060046;
        public static final int vva_m_2=0x7f060047;
        public static final int vva_m_3=0x7f060048;
        public static final int vva_m_4=0x7f060049;
        public static final int vva_m_5=0x7f06004a;
        public static final int vva_m_6=0x7f06004b;
        public static final int vva_no=0x7f06004c;
        public static final int vva_pause=0x7f06004d;
        public static final int vva_paused=0x7f06004e;
        public static final int vva_retry=0x7f06004f;
        public static final int vva_scan_msg=0x7f060050;
        public static final int vva_ss_lo=0x7f060051;
        public static final int vva_ss_msg=0x7f060052;
        public static final int vva_ss_po=0x7f060053;
        public static final int vva_ss_title=0x7f060054;
        public static final int vva_store=0x7f060055;
        public static final int vva_time_limit=0x7f060056;
        public static final int vva_tips=0x7f060057;
        public static final int vva_toplay=0x7f060058;
        public static final int vva_unlocked=0x7f060059;
        public static final int vva_wait=0x7f06005a;
        public static final int vva_wait_msg=0x7f06005b;
        public static final int vva_x=0x7f06005c;
    }
    public static final class style {
        public static final int MediaController_SeekBar=0x7f070000;
        public static final int MediaController_Text=0x7f070001;
    }
}
