/*
 * Supplies the app's user-facing text in eight languages and tracks which language is shown. The
 * starting language comes once from the device locale and is kept in a Compose snapshot state.
 * Every lookup goes through tr, which reads that state, so composables that call tr while
 * composing are recomposed when currentLanguage is assigned. The two-letter codes in
 * SUPPORTED_LANGUAGES and the outer keys of STRINGS must match. Language detection and lookup both
 * match codes by string equality, and assigning a code that has no table is not rejected.
 */
package com.evvovio.aselcam.i18n

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale

/**
 * As an object this is a single process-wide instance, so every screen shares one currentLanguage.
 * Its properties are initialized in declaration order the first time any member is touched.
 * SUPPORTED_LANGUAGES must stay above currentLanguage, because the initializer of currentLanguage
 * calls detectDefaultLanguage, which reads the list. Moved below, the list would still be null at
 * that point and the first access would throw. STRINGS is only read by tr, so its position after
 * currentLanguage does not matter.
 */
object MobileI18n {
    /**
     * Each pair is a language code and a display label. Only the code (first) is used in this
     * object: it is matched against the locale and used as the key into STRINGS. The label
     * (second) is never read here. List order is kept as written. Adding a language needs both an
     * entry here and a table in STRINGS. With only an entry here, detection can pick the language,
     * but tr then finds no table and shows English for every key.
     */
    val SUPPORTED_LANGUAGES = listOf(
        "tr" to "🇹🇷 TR",
        "en" to "🇬🇧 EN",
        "de" to "🇩🇪 DE",
        "fr" to "🇫🇷 FR",
        "es" to "🇪🇸 ES",
        "ru" to "🇷🇺 RU",
        "ja" to "🇯🇵 JA",
        "ar" to "🇸🇦 AR"
    )

    /**
     * Called only from the initializer of currentLanguage, so the device locale is read once, when
     * the object is first accessed. A locale change after that does not move the language; only an
     * assignment to currentLanguage does.
     */
    private fun detectDefaultLanguage(): String {
        // Only the language part of the locale is used and the region is dropped. For example,
        // en-US and en-GB both give "en", and de-AT gives "de". Kotlin's lowercase() without
        // arguments is locale-invariant, so a device already set to Turkish does not turn an "I"
        // into a dotless i while lowercasing.
        val rawLang = Locale.getDefault().language.lowercase()
        // This is a linear scan over the eight pairs, comparing codes exactly. An unmatched
        // language such as "pt", "it" or an empty code from a root locale falls back to Turkish,
        // not English. The startup default is therefore Turkish, while tr falls back to English
        // for a missing table or key. These are two separate fallbacks and they do not agree.
        return if (SUPPORTED_LANGUAGES.any { it.first == rawLang }) rawLang else "tr"
    }

    /**
     * Backed by Compose mutableStateOf. Reads during composition are tracked, and an assignment
     * invalidates every composable that read it, which re-runs its tr calls with the new tables.
     * The value is held only in memory: nothing in this object saves it, so each new process
     * starts again from detectDefaultLanguage. Any string can be assigned. A code with no table in
     * STRINGS makes every tr call fall through to English.
     */
    var currentLanguage by mutableStateOf(detectDefaultLanguage())

    /**
     * A two-level lookup: the outer key is the language code and the inner key is the text id used
     * by tr. With mapOf, a repeated key in the same literal silently keeps the last value, so a
     * duplicated id overrides the earlier one without any error. Some values are deliberately the
     * same in every language, such as app_title and companion_tag. Some match English inside a
     * translated table, such as "LIVE" in de and ja, so an English-looking value does not by
     * itself mean the entry is missing. Several entries are coupled: waiting_stream_sub quotes the
     * btn_start label of its own language (for example "START STREAM" in en and "STREAM STARTEN"
     * in de), so renaming btn_start means editing waiting_stream_sub in the same table. The
     * aspect_* labels repeat the ratio that their key spells with underscores. The ar table holds
     * right-to-left text, but nothing here sets a layout direction; this object only supplies the
     * strings.
     */
    private val STRINGS = mapOf(
        "tr" to mapOf(
            "app_title" to "AselCam",
            "companion_tag" to "Companion Streamer",
            "status_live" to "YAYINDA",
            "status_idle" to "BEKLEMEDE",
            "hud_live" to "CANLI",
            "hud_idle" to "BEKLEMEDE",
            "btn_start" to "YAYINI BAŞLAT",
            "btn_stop" to "YAYINI DURDUR",
            "conn_title" to "Bağlantı Bilgileri",
            "net_ready" to "Yerel Ağ Hazır",
            "wifi_ip" to "Wi-Fi IP Adresi",
            "copy" to "Kopyala",
            "copied" to "kopyalandı",
            "usb_tunnel" to "USB (ADB) Terminal Tüneli",
            "cmd" to "Komut",
            "settings_title" to "Ayrıntılı Kalite & Akış Ayarları",
            "cam_select" to "Kamera Seçimi:",
            "aspect_select" to "En-Boy Oranı & Yön:",
            "res_select" to "Çözünürlük:",
            "fps_select" to "Kare Hızı (FPS):",
            "bitrate_select" to "Video Bitrate:",
            "codec_select" to "Video Codec Donanım Hızlandırma:",
            "h264_sub" to "Evrensel uyumluluk, minimum gecikme",
            "hevc_sub" to "Bant tasarrufu, yüksek GPU sıkıştırma",
            "mic_vol" to "Mikrofon Ses Seviyesi:",
            "waiting_stream_title" to "Yayın Bekleniyor...",
            "waiting_stream_sub" to "YAYINI BAŞLAT butonuna basarak akışı başlatın",
            "screen_mirror_title" to "Telefon Ekranı Yayında",
            "screen_mirror_sub" to "Cihaz ekranınız bilgisayara aktarılıyor",
            "back_to_cam" to "Kameraya Dön",
            "cam_off_title" to "Kamera Donanımı Kapalı",
            "cam_off_sub" to "Sensör ve donanım kodlayıcı kapatıldı (Pil & Ağ Tasarrufu)",
            "preview_off_title" to "Önizleme Devre Dışı",
            "preview_off_sub" to "GPU & Ekran tasarruf modu devrede. Yayın devam ediyor.",
            "blackout_overlay_title" to "Ekran Karartıldı (AMOLED + LED Tasarruf)",
            "blackout_overlay_sub" to "Uyandırmak için ekrana dokunun",
            "tb_flip" to "Çevir",
            "tb_cam" to "Kamera",
            "tb_screen" to "Ekran Yansıt",
            "tb_preview" to "Önizleme",
            "tb_flash" to "Flaş",
            "tb_mic" to "Mikrofon",
            "cam_back" to "Arka Kamera",
            "cam_front" to "Ön Kamera",
            "aspect_16_9" to "16:9 Yatay",
            "aspect_9_16" to "9:16 Dikey",
            "aspect_4_3" to "4:3 Yatay",
            "aspect_3_4" to "3:4 Dikey",
            "aspect_1_1" to "1:1 Kare"
        ),
        "en" to mapOf(
            "app_title" to "AselCam",
            "companion_tag" to "Companion Streamer",
            "status_live" to "LIVE",
            "status_idle" to "STANDBY",
            "hud_live" to "LIVE",
            "hud_idle" to "STANDBY",
            "btn_start" to "START STREAM",
            "btn_stop" to "STOP STREAM",
            "conn_title" to "Connection Info",
            "net_ready" to "LAN Ready",
            "wifi_ip" to "Wi-Fi IP Address",
            "copy" to "Copy",
            "copied" to "copied",
            "usb_tunnel" to "USB (ADB) Terminal Tunnel",
            "cmd" to "Command",
            "settings_title" to "Stream & Quality Settings",
            "cam_select" to "Camera Selection:",
            "aspect_select" to "Aspect Ratio & Orientation:",
            "res_select" to "Resolution:",
            "fps_select" to "Frame Rate (FPS):",
            "bitrate_select" to "Video Bitrate:",
            "codec_select" to "Hardware Video Codec:",
            "h264_sub" to "Universal compatibility, ultra-low latency",
            "hevc_sub" to "High GPU efficiency, half bandwidth",
            "mic_vol" to "Microphone Volume:",
            "waiting_stream_title" to "Waiting for Stream...",
            "waiting_stream_sub" to "Tap START STREAM to broadcast",
            "screen_mirror_title" to "Screen Mirroring Active",
            "screen_mirror_sub" to "Broadcasting phone screen to PC",
            "back_to_cam" to "Back to Camera",
            "cam_off_title" to "Camera Sensor Powered Off",
            "cam_off_sub" to "Sensor and encoder paused (Battery Save)",
            "preview_off_title" to "Preview Disabled",
            "preview_off_sub" to "GPU & display energy saving active. Stream continuing.",
            "blackout_overlay_title" to "Screen Blacked Out (AMOLED + LED Save)",
            "blackout_overlay_sub" to "Tap anywhere to wake up",
            "tb_flip" to "Flip",
            "tb_cam" to "Camera",
            "tb_screen" to "Mirror Screen",
            "tb_preview" to "Preview",
            "tb_flash" to "Flash",
            "tb_mic" to "Mic",
            "cam_back" to "Rear Camera",
            "cam_front" to "Front Camera",
            "aspect_16_9" to "16:9 Landscape",
            "aspect_9_16" to "9:16 Portrait",
            "aspect_4_3" to "4:3 Landscape",
            "aspect_3_4" to "3:4 Portrait",
            "aspect_1_1" to "1:1 Square"
        ),
        "de" to mapOf(
            "app_title" to "AselCam",
            "companion_tag" to "Companion Streamer",
            "status_live" to "LIVE",
            "status_idle" to "STANDBY",
            "hud_live" to "LIVE",
            "hud_idle" to "STANDBY",
            "btn_start" to "STREAM STARTEN",
            "btn_stop" to "STREAM STOPPEN",
            "conn_title" to "Verbindungsinformationen",
            "net_ready" to "LAN Bereit",
            "wifi_ip" to "WLAN-IP-Adresse",
            "copy" to "Kopieren",
            "copied" to "kopiert",
            "usb_tunnel" to "USB (ADB) Terminal-Tunnel",
            "cmd" to "Befehl",
            "settings_title" to "Stream- & Qualitätseinstellungen",
            "cam_select" to "Kameraauswahl:",
            "aspect_select" to "Seitenverhältnis & Ausrichtung:",
            "res_select" to "Auflösung:",
            "fps_select" to "Bildrate (FPS):",
            "bitrate_select" to "Video-Bitrate:",
            "codec_select" to "Hardware-Video-Codec:",
            "h264_sub" to "Universelle Kompatibilität, minimale Latenz",
            "hevc_sub" to "Hohe GPU-Effizienz, Bandbreiteneinsparung",
            "mic_vol" to "Mikrofonlautstärke:",
            "waiting_stream_title" to "Warten auf Stream...",
            "waiting_stream_sub" to "Tippen Sie auf STREAM STARTEN",
            "screen_mirror_title" to "Bildschirmspiegelung Aktiv",
            "screen_mirror_sub" to "Telefonbildschirm wird übertragen",
            "back_to_cam" to "Zurück zur Kamera",
            "cam_off_title" to "Kamerasensor Ausgeschaltet",
            "cam_off_sub" to "Sensor und Encoder pausiert (Energiesparmodus)",
            "preview_off_title" to "Vorschau Deaktiviert",
            "preview_off_sub" to "GPU & Display im Energiesparmodus. Stream läuft weiter.",
            "blackout_overlay_title" to "Bildschirm abgedunkelt (AMOLED + LED Sparen)",
            "blackout_overlay_sub" to "Zum Aufwecken berühren",
            "tb_flip" to "Wechseln",
            "tb_cam" to "Kamera",
            "tb_screen" to "Spiegeln",
            "tb_preview" to "Vorschau",
            "tb_flash" to "Blitz",
            "tb_mic" to "Mikrofon",
            "cam_back" to "Rückkamera",
            "cam_front" to "Frontkamera",
            "aspect_16_9" to "16:9 Querformat",
            "aspect_9_16" to "9:16 Hochformat",
            "aspect_4_3" to "4:3 Querformat",
            "aspect_3_4" to "3:4 Hochformat",
            "aspect_1_1" to "1:1 Quadrat"
        ),
        "fr" to mapOf(
            "app_title" to "AselCam",
            "companion_tag" to "Companion Streamer",
            "status_live" to "EN DIRECT",
            "status_idle" to "EN ATTENTE",
            "hud_live" to "DIRECT",
            "hud_idle" to "ATTENTE",
            "btn_start" to "DÉMARRER LE FLUX",
            "btn_stop" to "ARRÊTER LE FLUX",
            "conn_title" to "Informations de Connexion",
            "net_ready" to "Réseau Prêt",
            "wifi_ip" to "Adresse IP Wi-Fi",
            "copy" to "Copier",
            "copied" to "copié",
            "usb_tunnel" to "Tunnel Terminal USB (ADB)",
            "cmd" to "Commande",
            "settings_title" to "Paramètres de Flux & Qualité",
            "cam_select" to "Sélection Caméra:",
            "aspect_select" to "Format & Orientation:",
            "res_select" to "Résolution:",
            "fps_select" to "Fréquence d'Images (FPS):",
            "bitrate_select" to "Débit Vidéo:",
            "codec_select" to "Codec Vidéo Matériel:",
            "h264_sub" to "Compatibilité universelle, latence ultra-faible",
            "hevc_sub" to "Haute compression GPU, économie de bande",
            "mic_vol" to "Volume du Microphone:",
            "waiting_stream_title" to "En attente du flux...",
            "waiting_stream_sub" to "Appuyez sur DÉMARRER LE FLUX",
            "screen_mirror_title" to "Partage d'écran actif",
            "screen_mirror_sub" to "Écran du téléphone diffusé sur PC",
            "back_to_cam" to "Retour Caméra",
            "cam_off_title" to "Capteur Caméra Éteint",
            "cam_off_sub" to "Capteur et encodeur en pause (Économie d'énergie)",
            "preview_off_title" to "Aperçu Désactivé",
            "preview_off_sub" to "Mode économie GPU activé. Flux toujours actif.",
            "blackout_overlay_title" to "Écran Noirci (Économie AMOLED + LED)",
            "blackout_overlay_sub" to "Touchez l'écran pour réveiller",
            "tb_flip" to "Inverser",
            "tb_cam" to "Caméra",
            "tb_screen" to "Partage",
            "tb_preview" to "Aperçu",
            "tb_flash" to "Flash",
            "tb_mic" to "Micro",
            "cam_back" to "Caméra arrière",
            "cam_front" to "Caméra avant",
            "aspect_16_9" to "16:9 Paysage",
            "aspect_9_16" to "9:16 Portrait",
            "aspect_4_3" to "4:3 Paysage",
            "aspect_3_4" to "3:4 Portrait",
            "aspect_1_1" to "1:1 Carré"
        ),
        "es" to mapOf(
            "app_title" to "AselCam",
            "companion_tag" to "Companion Streamer",
            "status_live" to "EN VIVO",
            "status_idle" to "EN ESPERA",
            "hud_live" to "VIVO",
            "hud_idle" to "ESPERA",
            "btn_start" to "INICIAR TRANSMISIÓN",
            "btn_stop" to "DETENER TRANSMISIÓN",
            "conn_title" to "Información de Conexión",
            "net_ready" to "Red Local Lista",
            "wifi_ip" to "Dirección IP Wi-Fi",
            "copy" to "Copiar",
            "copied" to "copiado",
            "usb_tunnel" to "Túnel USB (ADB)",
            "cmd" to "Comando",
            "settings_title" to "Ajustes de Calidad y Transmisión",
            "cam_select" to "Selección de Cámara:",
            "aspect_select" to "Relación de Aspecto y Orientación:",
            "res_select" to "Resolución:",
            "fps_select" to "Tasa de Cuadros (FPS):",
            "bitrate_select" to "Tasa de Bits de Video:",
            "codec_select" to "Códec de Video por Hardware:",
            "h264_sub" to "Compatibilidad universal, latencia ultra baja",
            "hevc_sub" to "Alta compresión GPU, ahorro de ancho de banda",
            "mic_vol" to "Volumen del Micrófono:",
            "waiting_stream_title" to "Esperando Transmisión...",
            "waiting_stream_sub" to "Presione INICIAR TRANSMISIÓN",
            "screen_mirror_title" to "Pantalla Transmitiéndose",
            "screen_mirror_sub" to "La pantalla del móvil se transmite al PC",
            "back_to_cam" to "Volver a la Cámara",
            "cam_off_title" to "Sensor de Cámara Apagado",
            "cam_off_sub" to "Sensor y codificador en pausa (Ahorro de batería)",
            "preview_off_title" to "Vista Previa Desactivada",
            "preview_off_sub" to "Ahorro de GPU activo. Transmisión continuando.",
            "blackout_overlay_title" to "Pantalla Oscurecida (Ahorro AMOLED + LED)",
            "blackout_overlay_sub" to "Toque la pantalla para despertar",
            "tb_flip" to "Girar",
            "tb_cam" to "Cámara",
            "tb_screen" to "Pantalla",
            "tb_preview" to "Vista",
            "tb_flash" to "Flash",
            "tb_mic" to "Mic",
            "cam_back" to "Cámara trasera",
            "cam_front" to "Cámara frontal",
            "aspect_16_9" to "16:9 Horizontal",
            "aspect_9_16" to "9:16 Vertical",
            "aspect_4_3" to "4:3 Horizontal",
            "aspect_3_4" to "3:4 Vertical",
            "aspect_1_1" to "1:1 Cuadrado"
        ),
        "ru" to mapOf(
            "app_title" to "AselCam",
            "companion_tag" to "Companion Streamer",
            "status_live" to "В ЭФИРЕ",
            "status_idle" to "ОЖИДАНИЕ",
            "hud_live" to "ЭФИР",
            "hud_idle" to "ОЖИДАНИЕ",
            "btn_start" to "НАЧАТЬ ТРАНСЛЯЦИЮ",
            "btn_stop" to "ОСТАНОВИТЬ ТРАНСЛЯЦИЮ",
            "conn_title" to "Информация о подключении",
            "net_ready" to "Сеть готова",
            "wifi_ip" to "IP-адрес Wi-Fi",
            "copy" to "Копировать",
            "copied" to "скопировано",
            "usb_tunnel" to "Туннель USB (ADB)",
            "cmd" to "Команда",
            "settings_title" to "Настройки качества и потока",
            "cam_select" to "Выбор камеры:",
            "aspect_select" to "Соотношение и ориентация:",
            "res_select" to "Разрешение:",
            "fps_select" to "Кадров в секунду (FPS):",
            "bitrate_select" to "Битрейт видео:",
            "codec_select" to "Аппаратный видеокодек:",
            "h264_sub" to "Универсальная совместимость, минимальная задержка",
            "hevc_sub" to "Высокое сжатие GPU, экономия трафика",
            "mic_vol" to "Громкость микрофона:",
            "waiting_stream_title" to "Ожидание трансляции...",
            "waiting_stream_sub" to "Нажмите НАЧАТЬ ТРАНСЛЯЦИЮ",
            "screen_mirror_title" to "Трансляция экрана активна",
            "screen_mirror_sub" to "Экран телефона транслируется на ПК",
            "back_to_cam" to "К камере",
            "cam_off_title" to "Сенсор камеры отключен",
            "cam_off_sub" to "Сенсор и кодек на паузе (Экономия батареи)",
            "preview_off_title" to "Превью отключено",
            "preview_off_sub" to "Режим экономии GPU. Трансляция продолжается.",
            "blackout_overlay_title" to "Экран затемнен (AMOLED + LED)",
            "blackout_overlay_sub" to "Коснитесь экрана для пробуждения",
            "tb_flip" to "Камера",
            "tb_cam" to "Сенсор",
            "tb_screen" to "Экран",
            "tb_preview" to "Превью",
            "tb_flash" to "Вспышка",
            "tb_mic" to "Микрофон",
            "cam_back" to "Задняя камера",
            "cam_front" to "Фронтальная камера",
            "aspect_16_9" to "16:9 Горизонтальный",
            "aspect_9_16" to "9:16 Вертикальный",
            "aspect_4_3" to "4:3 Горизонтальный",
            "aspect_3_4" to "3:4 Вертикальный",
            "aspect_1_1" to "1:1 Квадратный"
        ),
        "ja" to mapOf(
            "app_title" to "AselCam",
            "companion_tag" to "Companion Streamer",
            "status_live" to "配信中",
            "status_idle" to "待機中",
            "hud_live" to "LIVE",
            "hud_idle" to "STANDBY",
            "btn_start" to "配信を開始",
            "btn_stop" to "配信を停止",
            "conn_title" to "接続情報",
            "net_ready" to "ローカルネットワーク準備完了",
            "wifi_ip" to "Wi-Fi IP アドレス",
            "copy" to "コピー",
            "copied" to "コピーしました",
            "usb_tunnel" to "USB (ADB) トンネル",
            "cmd" to "コマンド",
            "settings_title" to "ストリーム＆品質設定",
            "cam_select" to "カメラ選択:",
            "aspect_select" to "アスペクト比と向き:",
            "res_select" to "解像度:",
            "fps_select" to "フレームレート (FPS):",
            "bitrate_select" to "ビットレート:",
            "codec_select" to "ハードウェアビデオコーデック:",
            "h264_sub" to "汎用互換性、超低遅延",
            "hevc_sub" to "高効率GPU圧縮、帯域節約",
            "mic_vol" to "マイク音量:",
            "waiting_stream_title" to "配信を待機中...",
            "waiting_stream_sub" to "「配信を開始」をタップしてください",
            "screen_mirror_title" to "画面共有中",
            "screen_mirror_sub" to "スマホの画面をPCへ配信中",
            "back_to_cam" to "カメラに戻る",
            "cam_off_title" to "カメラセンサー停止中",
            "cam_off_sub" to "センサーとエンコーダを停止（省電力）",
            "preview_off_title" to "プレビュー非表示",
            "preview_off_sub" to "省電力モード中。配信は継続中。",
            "blackout_overlay_title" to "画面消灯中 (AMOLED + LED 節電)",
            "blackout_overlay_sub" to "画面をタップして復帰",
            "tb_flip" to "切替",
            "tb_cam" to "カメラ",
            "tb_screen" to "画面共有",
            "tb_preview" to "表示",
            "tb_flash" to "ライト",
            "tb_mic" to "マイク",
            "cam_back" to "背面カメラ",
            "cam_front" to "前面カメラ",
            "aspect_16_9" to "16:9 横向き",
            "aspect_9_16" to "9:16 縦向き",
            "aspect_4_3" to "4:3 横向き",
            "aspect_3_4" to "3:4 縦向き",
            "aspect_1_1" to "1:1 正方形"
        ),
        "ar" to mapOf(
            "app_title" to "AselCam",
            "companion_tag" to "Companion Streamer",
            "status_live" to "مباشر",
            "status_idle" to "في الانتظار",
            "hud_live" to "مباشر",
            "hud_idle" to "انتظار",
            "btn_start" to "بدء البث",
            "btn_stop" to "إيقاف البث",
            "conn_title" to "معلومات الاتصال",
            "net_ready" to "الشبكة جاهزة",
            "wifi_ip" to "عنوان Wi-Fi IP",
            "copy" to "نسخ",
            "copied" to "تم النسخ",
            "usb_tunnel" to "نفق USB (ADB)",
            "cmd" to "أمر",
            "settings_title" to "إعدادات الجودة والبث",
            "cam_select" to "اختيار الكاميرا:",
            "aspect_select" to "نسبة الأبعاد والاتجاه:",
            "res_select" to "الدقة:",
            "fps_select" to "معدل الإطارات (FPS):",
            "bitrate_select" to "معدل نقل الفيديو:",
            "codec_select" to "ترميز الفيديو العتادي:",
            "h264_sub" to "توافق عالمي وتأخير منخفض جداً",
            "hevc_sub" to "ضغط عالي وتوفير في البيانات",
            "mic_vol" to "مستوى صوت الميكروفون:",
            "waiting_stream_title" to "في انتظار البث...",
            "waiting_stream_sub" to "اضغط على بدء البث لتشغيل الكاميرا",
            "screen_mirror_title" to "مشاركة الشاشة نشطة",
            "screen_mirror_sub" to "يتم الآن بث شاشة الهاتف إلى الكمبيوتر",
            "back_to_cam" to "الرجوع للكاميرا",
            "cam_off_title" to "مستشعر الكاميرا مغلق",
            "cam_off_sub" to "تم إيقاف المستشعر لتوفير الطاقة",
            "preview_off_title" to "المعاينة معطلة",
            "preview_off_sub" to "وضع توفير الطاقة نشط والبث مستمر.",
            "blackout_overlay_title" to "شاشة معتمة (توفير AMOLED و LED)",
            "blackout_overlay_sub" to "المس الشاشة للاستيقاظ",
            "tb_flip" to "تبديل",
            "tb_cam" to "الكاميرا",
            "tb_screen" to "الشاشة",
            "tb_preview" to "معاينة",
            "tb_flash" to "فلاش",
            "tb_mic" to "ميكروفون",
            "cam_back" to "الكاميرا الخلفية",
            "cam_front" to "الكاميرا الأمامية",
            "aspect_16_9" to "16:9 أفقي",
            "aspect_9_16" to "9:16 رأسي",
            "aspect_4_3" to "4:3 أفقي",
            "aspect_3_4" to "3:4 رأسي",
            "aspect_1_1" to "1:1 مربع"
        )
    )

    // Falls back to English, then to the key itself
    fun tr(key: String): String {
        // Three steps are tried in turn. First, the table for currentLanguage; if that code has no
        // table, the safe call gives null. Second, the English table. Third, the key itself. For
        // example, with currentLanguage "ja", "tb_flash" gives "ライト". With currentLanguage "pt",
        // the first step is null and "tb_flash" gives "Flash" from English. An id in no table,
        // such as "foo", comes back as "foo", so a missing entry shows on screen as its id instead
        // of empty text or an exception. Reading currentLanguage here is what subscribes a calling
        // composable to language changes. A hit costs two map lookups, and a full miss costs four.
        return STRINGS[currentLanguage]?.get(key) ?: STRINGS["en"]?.get(key) ?: key
    }
}
