package com.lorlalio.ijvdisplay;

/**
 * Master class for app resources. Generated from resource folders at build time.
 */
public final class R {
    private R() {}

    /**
     * Android resource class
     */
    public static final class string {
        private string() {}
        
        public static int acc_account = 0x7f090002;
        public static int acc_bloccato = 0x7f090003;
        public static int acc_email = 0x7f090004;
        public static int acc_entra = 0x7f090005;
        public static int acc_errore_server = 0x7f090006;
        public static int acc_esci = 0x7f090007;
        public static int acc_esci_testo = 0x7f090008;
        public static int acc_esci_titolo = 0x7f090009;
        public static int acc_mancano = 0x7f09000a;
        public static int acc_nota = 0x7f09000b;
        public static int acc_password = 0x7f09000c;
        public static int acc_rete = 0x7f09000d;
        public static int acc_sbagliate = 0x7f09000e;
        public static int acc_sotto = 0x7f09000f;
        public static int acc_titolo = 0x7f090010;
        public static int acc_troppi = 0x7f090011;
        public static int app_name = 0x7f090012;
        public static int aprs_attesa = 0x7f090013;
        public static int aprs_senza_posizione = 0x7f090014;
        public static int back_ancora = 0x7f090015;
        public static int batteria_consenti = 0x7f090018;
        public static int batteria_dopo = 0x7f090019;
        public static int batteria_testo = 0x7f09001a;
        public static int batteria_titolo = 0x7f09001b;
        public static int bt_non_ancora = 0x7f09001d;
        public static int casa_attuale_gps = 0x7f09002f;
        public static int casa_errore = 0x7f090030;
        public static int casa_esempio = 0x7f090031;
        public static int casa_gps = 0x7f090032;
        public static int casa_mappa = 0x7f090033;
        public static int casa_mappa_aiuto = 0x7f090034;
        public static int casa_messa = 0x7f090035;
        public static int casa_pulsante = 0x7f090036;
        public static int casa_qui = 0x7f090037;
        public static int casa_scrivi = 0x7f090038;
        public static int casa_titolo = 0x7f090039;
        public static int copiato = 0x7f09003b;
        public static int crediti_simboli = 0x7f09003c;
        public static int fax_aiuto_dritto = 0x7f09003e;
        public static int fax_aiuto_livelli = 0x7f09003f;
        public static int fax_appena = 0x7f090040;
        public static int fax_arriva = 0x7f090041;
        public static int fax_conferma_cancella = 0x7f090042;
        public static int fax_contrasto = 0x7f090043;
        public static int fax_dritto_non_salvato = 0x7f090044;
        public static int fax_dritto_salvato = 0x7f090045;
        public static int fax_e_muta = 0x7f090046;
        public static int fax_e_no_dati = 0x7f090047;
        public static int fax_e_no_v6 = 0x7f090048;
        public static int fax_galleria_vuota = 0x7f090049;
        public static int fax_gia = 0x7f09004a;
        public static int fax_inclinazione = 0x7f09004b;
        public static int fax_inizio = 0x7f09004c;
        public static int fax_leggi = 0x7f09004d;
        public static int fax_lettura = 0x7f09004e;
        public static int fax_luce = 0x7f09004f;
        public static int fax_nessuno = 0x7f090050;
        public static int fax_no_file = 0x7f090051;
        public static int fax_no_inclinazione = 0x7f090052;
        public static int fax_no_regolazione = 0x7f090053;
        public static int fax_non_salvato = 0x7f090054;
        public static int fax_nota = 0x7f090055;
        public static int fax_numero = 0x7f090056;
        public static int fax_originale = 0x7f090057;
        public static int fax_proposta = 0x7f090058;
        public static int fax_proposti = 0x7f090059;
        public static int fax_riga = 0x7f09005a;
        public static int fax_righe = 0x7f09005b;
        public static int fax_righe_min = 0x7f09005c;
        public static int fax_salva_dritto = 0x7f09005d;
        public static int fax_salvato = 0x7f09005e;
        public static int fax_titolo = 0x7f09005f;
        public static int fax_titolo_regola = 0x7f090060;
        public static int fax_vuoto = 0x7f090061;
        public static int fax_vuoto_finito = 0x7f090062;
        public static int home_aprs = 0x7f090071;
        public static int home_fax = 0x7f090072;
        public static int home_map = 0x7f090073;
        public static int home_mappe = 0x7f090074;
        public static int home_msg = 0x7f090075;
        public static int home_radar = 0x7f090076;
        public static int home_radio = 0x7f090077;
        public static int home_sotto = 0x7f090078;
        public static int home_sstv = 0x7f090079;
        public static int home_term = 0x7f09007a;
        public static int igate_accendi = 0x7f09007b;
        public static int igate_collegato = 0x7f09007c;
        public static int igate_consegnato = 0x7f09007d;
        public static int igate_dest = 0x7f09007e;
        public static int igate_in_corso = 0x7f09007f;
        public static int igate_invia = 0x7f090080;
        public static int igate_nessun_messaggio = 0x7f090081;
        public static int igate_nessuna = 0x7f090082;
        public static int igate_non_consegnato = 0x7f090083;
        public static int igate_notifica = 0x7f090084;
        public static int igate_posizione = 0x7f090085;
        public static int igate_pulsante = 0x7f090086;
        public static int igate_qra = 0x7f090087;
        public static int igate_qra_sbagliato = 0x7f090088;
        public static int igate_resta_acceso = 0x7f090089;
        public static int igate_rifiutato = 0x7f09008a;
        public static int igate_scegli = 0x7f09008b;
        public static int igate_scollegato = 0x7f09008c;
        public static int igate_spegni = 0x7f09008d;
        public static int igate_spento = 0x7f09008e;
        public static int igate_spiega = 0x7f09008f;
        public static int igate_stato = 0x7f090090;
        public static int igate_testo = 0x7f090091;
        public static int igate_verificato = 0x7f090092;
        public static int igate_vicine = 0x7f090093;
        public static int imp_pulsante = 0x7f090094;
        public static int l_altim = 0x7f090095;
        public static int l_dist = 0x7f090096;
        public static int l_freq = 0x7f090097;
        public static int l_ftime = 0x7f090098;
        public static int l_serial = 0x7f090099;
        public static int l_speed = 0x7f09009a;
        public static int lingua_pulsante = 0x7f09009b;
        public static int lingua_telefono = 0x7f09009c;
        public static int lingua_titolo = 0x7f09009d;
        public static int mappe_attribuzione = 0x7f0900a1;
        public static int mappe_conferma = 0x7f0900a2;
        public static int mappe_controllo = 0x7f0900a3;
        public static int mappe_crea = 0x7f0900a4;
        public static int mappe_creo = 0x7f0900a5;
        public static int mappe_e_scrittura = 0x7f0900a6;
        public static int mappe_e_verifica = 0x7f0900a7;
        public static int mappe_file = 0x7f0900a8;
        public static int mappe_larga = 0x7f0900a9;
        public static int mappe_nessun_file = 0x7f0900aa;
        public static int mappe_nessuna_zona = 0x7f0900ab;
        public static int mappe_no_modulo = 0x7f0900ac;
        public static int mappe_no_posto = 0x7f0900ad;
        public static int mappe_no_posto_tolta = 0x7f0900ae;
        public static int mappe_no_pro = 0x7f0900af;
        public static int mappe_non_ancora = 0x7f0900b0;
        public static int mappe_non_mappa = 0x7f0900b1;
        public static int mappe_password_sbagliata = 0x7f0900b2;
        public static int mappe_password_testo = 0x7f0900b3;
        public static int mappe_password_titolo = 0x7f0900b4;
        public static int mappe_peso = 0x7f0900b5;
        public static int mappe_piccola = 0x7f0900b6;
        public static int mappe_piu_piccola = 0x7f0900b7;
        public static int mappe_salva = 0x7f0900b8;
        public static int mappe_salvata = 0x7f0900b9;
        public static int mappe_scegli = 0x7f0900ba;
        public static int mappe_scritta = 0x7f0900bb;
        public static int mappe_scrivi = 0x7f0900bc;
        public static int mappe_scrivo = 0x7f0900bd;
        public static int mappe_seleziona = 0x7f0900be;
        public static int mappe_server_giu = 0x7f0900bf;
        public static int mappe_spiega = 0x7f0900c0;
        public static int mappe_titolo = 0x7f0900c1;
        public static int mappe_trascina = 0x7f0900c2;
        public static int mappe_troppe = 0x7f0900c3;
        public static int mappe_troppo = 0x7f0900c4;
        public static int mappe_vuota = 0x7f0900c5;
        public static int mappe_vuota_o_troppo = 0x7f0900c6;
        public static int mappe_zona = 0x7f0900c7;
        public static int mappe_zona_non_valida = 0x7f0900c8;
        public static int mappe_zona_scelta = 0x7f0900c9;
        public static int msg_attesa = 0x7f0900cc;
        public static int no_gps = 0x7f0900ce;
        public static int pos_conferma = 0x7f0900d0;
        public static int pos_e_scrittura = 0x7f0900d1;
        public static int pos_e_vfo = 0x7f0900d2;
        public static int pos_no_fix = 0x7f0900d3;
        public static int pos_pulsante = 0x7f0900d4;
        public static int pos_scritta = 0x7f0900d5;
        public static int pos_uguale = 0x7f0900d6;
        public static int predef_partenza = 0x7f0900d7;
        public static int predef_pulsante = 0x7f0900d8;
        public static int predef_titolo = 0x7f0900d9;
        public static int predef_unica = 0x7f0900da;
        public static int radar_attesa = 0x7f0900dc;
        public static int radar_auto = 0x7f0900dd;
        public static int radar_gruppo = 0x7f0900de;
        public static int radar_gruppo_vuoto = 0x7f0900df;
        public static int radar_pos_cfg = 0x7f0900e0;
        public static int radar_pos_gps = 0x7f0900e1;
        public static int radar_pos_nessuna = 0x7f0900e2;
        public static int radar_pos_telefono = 0x7f0900e3;
        public static int radar_pulisci = 0x7f0900e4;
        public static int riconosciuto = 0x7f0900e5;
        public static int salva_errore = 0x7f0900e7;
        public static int salvato = 0x7f0900e8;
        public static int sel_titolo = 0x7f0900ea;
        public static int sel_vuoto = 0x7f0900eb;
        public static int sfondo_canale = 0x7f0900f0;
        public static int sfondo_radio = 0x7f0900f1;
        public static int sfondo_testo = 0x7f0900f2;
        public static int sfondo_titolo = 0x7f0900f3;
        public static int sig_titolo = 0x7f0900f4;
        public static int src_bt = 0x7f0900f6;
        public static int src_usb = 0x7f0900f7;
        public static int srv_aiuto = 0x7f0900f8;
        public static int srv_collegamento = 0x7f0900f9;
        public static int srv_collegato = 0x7f0900fa;
        public static int srv_condividi = 0x7f0900fb;
        public static int srv_condividi_off = 0x7f0900fc;
        public static int srv_condividi_on = 0x7f0900fd;
        public static int srv_condivisi = 0x7f0900fe;
        public static int srv_dal_server = 0x7f0900ff;
        public static int srv_irraggiungibile = 0x7f090100;
        public static int srv_resta_acceso = 0x7f090101;
        public static int srv_spento = 0x7f090102;
        public static int srv_spiega = 0x7f090103;
        public static int srv_titolo = 0x7f090104;
        public static int sstv_anteprima = 0x7f090105;
        public static int sstv_anteprima_info = 0x7f090106;
        public static int sstv_camera = 0x7f090107;
        public static int sstv_camera_errore = 0x7f090108;
        public static int sstv_cancella_radio = 0x7f090109;
        public static int sstv_cancellata_radio = 0x7f09010a;
        public static int sstv_caricata = 0x7f09010b;
        public static int sstv_conferma_cancella_file = 0x7f09010c;
        public static int sstv_conferma_cancella_radio = 0x7f09010d;
        public static int sstv_conferma_invia = 0x7f09010e;
        public static int sstv_crc_rovinata = 0x7f09010f;
        public static int sstv_diretta = 0x7f090110;
        public static int sstv_diretta_arriva = 0x7f090111;
        public static int sstv_diretta_salvata = 0x7f090112;
        public static int sstv_e_base = 0x7f090113;
        public static int sstv_e_crc = 0x7f090114;
        public static int sstv_e_misure = 0x7f090115;
        public static int sstv_e_muta = 0x7f090116;
        public static int sstv_e_no_foto = 0x7f090117;
        public static int sstv_e_no_radio = 0x7f090118;
        public static int sstv_e_no_stop = 0x7f090119;
        public static int sstv_e_no_v6 = 0x7f09011a;
        public static int sstv_e_occupata = 0x7f09011b;
        public static int sstv_e_rifiutata = 0x7f09011c;
        public static int sstv_e_vecchio_c = 0x7f09011d;
        public static int sstv_file_cancellato = 0x7f09011e;
        public static int sstv_formato = 0x7f09011f;
        public static int sstv_galleria_vuota = 0x7f090120;
        public static int sstv_gia = 0x7f090121;
        public static int sstv_immagine_errore = 0x7f090122;
        public static int sstv_immagine_pronta = 0x7f090123;
        public static int sstv_intera = 0x7f090124;
        public static int sstv_interrompi_invia = 0x7f090125;
        public static int sstv_invia = 0x7f090126;
        public static int sstv_invio = 0x7f090127;
        public static int sstv_leggi = 0x7f090128;
        public static int sstv_lettura = 0x7f090129;
        public static int sstv_menu_cancella = 0x7f09012a;
        public static int sstv_menu_carica = 0x7f09012b;
        public static int sstv_menu_condividi = 0x7f09012c;
        public static int sstv_menu_salva = 0x7f09012d;
        public static int sstv_nominativo = 0x7f09012e;
        public static int sstv_non_finita = 0x7f09012f;
        public static int sstv_nota = 0x7f090130;
        public static int sstv_numero = 0x7f090131;
        public static int sstv_occupata = 0x7f090132;
        public static int sstv_prima_scegli = 0x7f090133;
        public static int sstv_pulisci = 0x7f090134;
        public static int sstv_ricezione_domanda = 0x7f090135;
        public static int sstv_riempi = 0x7f090136;
        public static int sstv_righe = 0x7f090137;
        public static int sstv_salvata = 0x7f090138;
        public static int sstv_scegli = 0x7f090139;
        public static int sstv_scelta = 0x7f09013a;
        public static int sstv_segno_diretta = 0x7f09013b;
        public static int sstv_segno_inviata = 0x7f09013c;
        public static int sstv_senza_righe = 0x7f09013d;
        public static int sstv_titolo_galleria = 0x7f09013e;
        public static int sstv_titolo_radio = 0x7f09013f;
        public static int sstv_titolo_tx = 0x7f090140;
        public static int sstv_vuota = 0x7f090141;
        public static int stato_attesa_usb = 0x7f090143;
        public static int stato_modulo_chiuso = 0x7f090144;
        public static int stato_nessun_modulo = 0x7f090145;
        public static int stato_spenta = 0x7f090146;
        public static int term_attesa = 0x7f090148;
        public static int tipo_ais = 0x7f090149;
        public static int tipo_aprs_altro = 0x7f09014a;
        public static int tipo_aprs_pos = 0x7f09014b;
        public static int tipo_radar = 0x7f09014c;
        public static int tipo_rs41 = 0x7f09014d;
        public static int tipo_wefax = 0x7f09014e;
    }

    /**
     * Android resource class
     */
    public static final class drawable {
        private drawable() {}
        
        public static int aprs_digi = 0x7f040000;
        public static int aprs_fix = 0x7f040001;
        public static int aprs_mob = 0x7f040002;
        public static int aprs_obj = 0x7f040003;
        public static int aprs_simboli_0 = 0x7f040004;
        public static int aprs_simboli_1 = 0x7f040005;
        public static int aprs_simboli_2 = 0x7f040006;
        public static int aprs_wx = 0x7f040007;
        public static int home = 0x7f04000b;
        public static int ic_launcher_bg = 0x7f040012;
        public static int ic_launcher_fg = 0x7f040013;
        public static int ic_pallone = 0x7f040018;
        public static int logo_ijv = 0x7f040019;
        public static int sonda1 = 0x7f040036;
        public static int sonda2 = 0x7f040037;
        public static int sonda3 = 0x7f040038;
    }

    /**
     * Android resource class
     */
    public static final class mipmap {
        private mipmap() {}
        
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    /**
     * Android resource class
     */
    public static final class xml {
        private xml() {}
        
        public static int device_filter = 0x7f0c0000;
        public static int file_paths = 0x7f0c0001;
        public static int locales_config = 0x7f0c0002;
    }
}
