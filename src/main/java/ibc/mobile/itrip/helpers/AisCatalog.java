/*
 * Offline lookup tables that turn numeric AIS fields into text and turn a vessel's MMSI into a
 * flag asset path. Three static maps are filled once during class initialisation and only read
 * afterwards. Ship type and navigation status codes each go through a direct map lookup with a
 * text fallback. The flag path is built in a chain: getMid pulls three digits out of the MMSI
 * according to its numeric range, getIsoForMmsi maps them to a lowercase two-letter country code,
 * and getFlagAssetPath turns that code into an SVG file name. No method throws; misses yield
 * "Unknown", -1 or null.
 */
package ibc.mobile.itrip.helpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Static offline catalogues for AIS data:
 * - shipTypeMap   : AIS ship type integer (0-99) → description
 * - navStatusMap  : AIS navigation status integer (0-15) → description
 * - midToIso      : MID (Maritime Identification Digits) of an MMSI → ISO 3166-1 alpha-2 country code
 */
public class AisCatalog {

    // -----------------------------------------------------------------------
    // Ship type catalogue
    // -----------------------------------------------------------------------
    private static final Map<Integer, String> shipTypeMap = new HashMap<>(80);

    static {
        // Only defined codes are keys, so gaps such as 1-19 and 25-28 are absent here and are
        // answered by the range checks in getShipTypeDescription. A code added here takes
        // precedence over its fallback label, because the map is consulted first. The initial size
        // of 80 is rounded up by HashMap to 128 slots, so with the default 0.75 load factor these
        // 55 entries fit without a resize.
        shipTypeMap.put(0,  "Not available");
        shipTypeMap.put(20, "Wing in Ground (WIG)");
        shipTypeMap.put(21, "WIG - Hazardous category A");
        shipTypeMap.put(22, "WIG - Hazardous category B");
        shipTypeMap.put(23, "WIG - Hazardous category C");
        shipTypeMap.put(24, "WIG - Hazardous category D");
        shipTypeMap.put(29, "WIG - No additional information");
        shipTypeMap.put(30, "Fishing");
        shipTypeMap.put(31, "Towing");
        shipTypeMap.put(32, "Towing (length > 200m or breadth > 25m)");
        shipTypeMap.put(33, "Dredging or underwater operations");
        shipTypeMap.put(34, "Diving operations");
        shipTypeMap.put(35, "Military operations");
        shipTypeMap.put(36, "Sailing");
        shipTypeMap.put(37, "Pleasure craft");
        shipTypeMap.put(40, "High Speed Craft (HSC)");
        shipTypeMap.put(41, "HSC - Hazardous category A");
        shipTypeMap.put(42, "HSC - Hazardous category B");
        shipTypeMap.put(43, "HSC - Hazardous category C");
        shipTypeMap.put(44, "HSC - Hazardous category D");
        shipTypeMap.put(49, "HSC - No additional information");
        shipTypeMap.put(50, "Pilot vessel");
        shipTypeMap.put(51, "Search and Rescue vessel");
        shipTypeMap.put(52, "Tug");
        shipTypeMap.put(53, "Port tender");
        shipTypeMap.put(54, "Anti-pollution equipment");
        shipTypeMap.put(55, "Law enforcement");
        // Codes 56 and 57 share one label, so the description alone does not tell these two codes
        // apart.
        shipTypeMap.put(56, "Spare - local vessel");
        shipTypeMap.put(57, "Spare - local vessel");
        shipTypeMap.put(58, "Medical transport");
        shipTypeMap.put(59, "Non-combatant ship (RR Res. No. 18)");
        shipTypeMap.put(60, "Passenger");
        shipTypeMap.put(61, "Passenger - Hazardous category A");
        shipTypeMap.put(62, "Passenger - Hazardous category B");
        shipTypeMap.put(63, "Passenger - Hazardous category C");
        shipTypeMap.put(64, "Passenger - Hazardous category D");
        shipTypeMap.put(69, "Passenger - No additional information");
        shipTypeMap.put(70, "Cargo");
        shipTypeMap.put(71, "Cargo - Hazardous category A");
        shipTypeMap.put(72, "Cargo - Hazardous category B");
        shipTypeMap.put(73, "Cargo - Hazardous category C");
        shipTypeMap.put(74, "Cargo - Hazardous category D");
        shipTypeMap.put(79, "Cargo - No additional information");
        shipTypeMap.put(80, "Tanker");
        shipTypeMap.put(81, "Tanker - Hazardous category A");
        shipTypeMap.put(82, "Tanker - Hazardous category B");
        shipTypeMap.put(83, "Tanker - Hazardous category C");
        shipTypeMap.put(84, "Tanker - Hazardous category D");
        shipTypeMap.put(89, "Tanker - No additional information");
        shipTypeMap.put(90, "Other type");
        shipTypeMap.put(91, "Other type - Hazardous category A");
        shipTypeMap.put(92, "Other type - Hazardous category B");
        shipTypeMap.put(93, "Other type - Hazardous category C");
        shipTypeMap.put(94, "Other type - Hazardous category D");
        shipTypeMap.put(99, "Other type - No additional information");
    }

    // -----------------------------------------------------------------------
    // Navigation status catalogue
    // -----------------------------------------------------------------------
    private static final Map<Integer, String> navStatusMap = new HashMap<>(24);

    static {
        // Sixteen entries cover every code from 0 to 15, so getNavStatusDescription returns
        // "Unknown" only for values outside that range. The initial size of 24 becomes 32 slots,
        // which holds 16 entries without growing.
        navStatusMap.put(0,  "Under way using engine");
        navStatusMap.put(1,  "At anchor");
        navStatusMap.put(2,  "Not under command");
        navStatusMap.put(3,  "Restricted manoeuvrability");
        navStatusMap.put(4,  "Constrained by her draught");
        navStatusMap.put(5,  "Moored");
        navStatusMap.put(6,  "Aground");
        navStatusMap.put(7,  "Engaged in fishing");
        navStatusMap.put(8,  "Under way sailing");
        navStatusMap.put(9,  "Reserved (HSC - AIS-SART use)");
        navStatusMap.put(10, "Reserved (WIG - AIS-SART use)");
        navStatusMap.put(11, "Power-driven vessel towing astern");
        navStatusMap.put(12, "Power-driven vessel pushing ahead / towing alongside");
        navStatusMap.put(13, "Reserved for future use");
        navStatusMap.put(14, "AIS-SART / MOB / EPIRB (active)");
        navStatusMap.put(15, "Not defined (default)");
    }

    // -----------------------------------------------------------------------
    // MID (Maritime Identification Digits) → ISO 3166-1 alpha-2
    // -----------------------------------------------------------------------
    private static final Map<Integer, String> midToIso = new HashMap<>(350);

    static {
        // Europe
        midToIso.put(201, "al"); midToIso.put(202, "ad"); midToIso.put(203, "at");
        midToIso.put(204, "pt"); midToIso.put(205, "be"); midToIso.put(206, "by");
        midToIso.put(207, "bg"); midToIso.put(208, "va"); midToIso.put(209, "cy");
        // A country can own several MIDs (209, 210 and 212 all give "cy"), so this map works from
        // MID to code but cannot be reversed into one MID per country.
        midToIso.put(210, "cy"); midToIso.put(211, "de"); midToIso.put(212, "cy");
        midToIso.put(213, "ge"); midToIso.put(214, "md"); midToIso.put(215, "mt");
        midToIso.put(216, "am"); midToIso.put(218, "de"); midToIso.put(219, "dk");
        // Keys skip many numbers, such as 217 and 221-223; getIsoForMmsi returns null for any MID
        // that has no key.
        midToIso.put(220, "dk"); midToIso.put(224, "es"); midToIso.put(225, "es");
        midToIso.put(226, "fr"); midToIso.put(227, "fr"); midToIso.put(229, "mt");
        midToIso.put(230, "fi"); midToIso.put(231, "fo"); midToIso.put(232, "gb");
        midToIso.put(233, "gb"); midToIso.put(234, "gb"); midToIso.put(235, "gb");
        midToIso.put(236, "gi"); midToIso.put(237, "gr"); midToIso.put(238, "hr");
        midToIso.put(239, "gr"); midToIso.put(240, "gr"); midToIso.put(241, "gr");
        midToIso.put(242, "ma"); midToIso.put(243, "hu"); midToIso.put(244, "nl");
        midToIso.put(245, "nl"); midToIso.put(246, "nl"); midToIso.put(247, "it");
        midToIso.put(248, "mt"); midToIso.put(249, "mt"); midToIso.put(250, "ie");
        midToIso.put(251, "is"); midToIso.put(252, "li"); midToIso.put(253, "lu");
        midToIso.put(254, "mc"); midToIso.put(255, "pt"); midToIso.put(256, "mt");
        midToIso.put(257, "no"); midToIso.put(258, "no"); midToIso.put(259, "no");
        midToIso.put(261, "pl"); midToIso.put(262, "me"); midToIso.put(263, "pt");
        midToIso.put(264, "ro"); midToIso.put(265, "se"); midToIso.put(266, "se");
        midToIso.put(267, "sk"); midToIso.put(268, "sm"); midToIso.put(269, "ch");
        midToIso.put(270, "cz"); midToIso.put(271, "tr"); midToIso.put(272, "ua");
        midToIso.put(273, "ru"); midToIso.put(274, "mk"); midToIso.put(275, "lv");
        midToIso.put(276, "ee"); midToIso.put(277, "lt"); midToIso.put(278, "si");
        midToIso.put(279, "rs");
        // Americas
        midToIso.put(301, "ai"); midToIso.put(303, "us"); midToIso.put(304, "ag");
        midToIso.put(305, "ag"); midToIso.put(306, "cw"); midToIso.put(307, "aw");
        midToIso.put(308, "bs"); midToIso.put(309, "bs"); midToIso.put(310, "bm");
        midToIso.put(311, "bs"); midToIso.put(312, "bz"); midToIso.put(314, "bb");
        midToIso.put(316, "ca"); midToIso.put(319, "ky"); midToIso.put(321, "cr");
        midToIso.put(323, "cu"); midToIso.put(325, "dm"); midToIso.put(327, "do");
        midToIso.put(329, "gp"); midToIso.put(330, "gd"); midToIso.put(331, "gl");
        midToIso.put(332, "gt"); midToIso.put(334, "hn"); midToIso.put(336, "ht");
        midToIso.put(338, "us"); midToIso.put(339, "jm"); midToIso.put(341, "kn");
        midToIso.put(343, "lc"); midToIso.put(345, "mx"); midToIso.put(347, "mq");
        midToIso.put(348, "ms"); midToIso.put(350, "ni"); midToIso.put(351, "pa");
        midToIso.put(352, "pa"); midToIso.put(353, "pa"); midToIso.put(354, "pa");
        midToIso.put(358, "pr"); midToIso.put(359, "sv"); midToIso.put(361, "pm");
        midToIso.put(362, "tt"); midToIso.put(364, "tc"); midToIso.put(366, "us");
        midToIso.put(367, "us"); midToIso.put(368, "us"); midToIso.put(369, "us");
        midToIso.put(370, "pa"); midToIso.put(371, "pa"); midToIso.put(372, "pa");
        midToIso.put(373, "pa"); midToIso.put(375, "vc"); midToIso.put(376, "vc");
        midToIso.put(377, "vc"); midToIso.put(378, "vg"); midToIso.put(379, "vi");
        // Asia
        midToIso.put(401, "af"); midToIso.put(403, "sa"); midToIso.put(405, "bd");
        midToIso.put(408, "bh"); midToIso.put(410, "bt"); midToIso.put(412, "cn");
        midToIso.put(413, "cn"); midToIso.put(414, "cn"); midToIso.put(416, "tw");
        midToIso.put(417, "lk"); midToIso.put(419, "in"); midToIso.put(422, "ir");
        midToIso.put(423, "az"); midToIso.put(425, "iq"); midToIso.put(428, "il");
        midToIso.put(431, "jp"); midToIso.put(432, "jp"); midToIso.put(434, "tm");
        midToIso.put(436, "kz"); midToIso.put(437, "uz"); midToIso.put(438, "jo");
        midToIso.put(440, "kr"); midToIso.put(441, "kr"); midToIso.put(443, "ps");
        midToIso.put(445, "kp"); midToIso.put(447, "kw"); midToIso.put(450, "lb");
        midToIso.put(451, "kg"); midToIso.put(453, "mo"); midToIso.put(455, "mv");
        midToIso.put(457, "mn"); midToIso.put(459, "np"); midToIso.put(461, "om");
        midToIso.put(463, "pk"); midToIso.put(466, "qa"); midToIso.put(468, "sy");
        midToIso.put(470, "ae"); midToIso.put(472, "tj"); midToIso.put(473, "ye");
        midToIso.put(475, "ye"); midToIso.put(477, "hk"); midToIso.put(478, "ba");
        // Oceania / Pacific
        midToIso.put(501, "fr"); midToIso.put(503, "au"); midToIso.put(506, "mm");
        midToIso.put(508, "bn"); midToIso.put(510, "fm"); midToIso.put(511, "pw");
        midToIso.put(512, "nz"); midToIso.put(514, "kh"); midToIso.put(515, "kh");
        midToIso.put(516, "cx"); midToIso.put(518, "ck"); midToIso.put(520, "fj");
        midToIso.put(523, "cc"); midToIso.put(525, "id"); midToIso.put(529, "ki");
        midToIso.put(531, "la"); midToIso.put(533, "my"); midToIso.put(536, "mp");
        midToIso.put(538, "mh"); midToIso.put(540, "nc"); midToIso.put(542, "nu");
        midToIso.put(544, "nr"); midToIso.put(546, "pf"); midToIso.put(548, "ph");
        midToIso.put(553, "pg"); midToIso.put(555, "pn"); midToIso.put(557, "sb");
        midToIso.put(559, "as"); midToIso.put(561, "ws"); midToIso.put(563, "sg");
        midToIso.put(564, "sg"); midToIso.put(565, "sg"); midToIso.put(566, "sg");
        midToIso.put(567, "th"); midToIso.put(570, "to"); midToIso.put(572, "tv");
        midToIso.put(574, "vn"); midToIso.put(576, "vu"); midToIso.put(577, "vu");
        midToIso.put(578, "wf");
        // Africa
        midToIso.put(601, "za"); midToIso.put(603, "ao"); midToIso.put(605, "dz");
        // MIDs outside a country's home block can still map to it, as 607 and 608 here give "fr"
        // and "gb", so the region headings group keys by MID range, not by the country returned.
        midToIso.put(607, "fr"); midToIso.put(608, "gb"); midToIso.put(609, "bi");
        midToIso.put(610, "bj"); midToIso.put(611, "bw"); midToIso.put(613, "cm");
        midToIso.put(615, "cg"); midToIso.put(616, "km"); midToIso.put(617, "cv");
        midToIso.put(618, "fr"); midToIso.put(619, "ci"); midToIso.put(620, "km");
        midToIso.put(621, "dj"); midToIso.put(622, "eg"); midToIso.put(624, "et");
        midToIso.put(625, "er"); midToIso.put(626, "ga"); midToIso.put(627, "gh");
        midToIso.put(629, "gm"); midToIso.put(630, "gw"); midToIso.put(631, "gq");
        midToIso.put(632, "gn"); midToIso.put(633, "bf"); midToIso.put(634, "ke");
        midToIso.put(635, "fr"); midToIso.put(636, "lr"); midToIso.put(637, "lr");
        midToIso.put(638, "ss"); midToIso.put(642, "ly"); midToIso.put(644, "ls");
        midToIso.put(645, "mu"); midToIso.put(647, "mg"); midToIso.put(649, "ml");
        midToIso.put(650, "mz"); midToIso.put(654, "mr"); midToIso.put(655, "mw");
        midToIso.put(656, "ne"); midToIso.put(657, "ng"); midToIso.put(659, "na"); midToIso.put(660, "re");
        midToIso.put(661, "rw"); midToIso.put(662, "sd"); midToIso.put(663, "sn");
        midToIso.put(664, "sc"); midToIso.put(665, "sh"); midToIso.put(666, "so");
        midToIso.put(667, "sl"); midToIso.put(668, "st"); midToIso.put(669, "sz");
        midToIso.put(670, "td"); midToIso.put(671, "tg"); midToIso.put(672, "tn");
        midToIso.put(674, "tz"); midToIso.put(675, "ug"); midToIso.put(676, "cd");
        midToIso.put(677, "tz"); midToIso.put(678, "zm"); midToIso.put(679, "zw");
        // South America
        midToIso.put(701, "ar"); midToIso.put(710, "br"); midToIso.put(720, "bo");
        midToIso.put(725, "cl"); midToIso.put(730, "co"); midToIso.put(735, "ec");
        midToIso.put(740, "fk"); midToIso.put(745, "gf"); midToIso.put(750, "gy");
        midToIso.put(755, "py"); midToIso.put(760, "pe"); midToIso.put(765, "sr");
        midToIso.put(770, "uy"); midToIso.put(775, "ve");
    }

    /**
     * Private constructor: the class holds only static members and cannot be instantiated from
     * outside.
     */
    private AisCatalog() {}

    /**
     * Returns the human-readable ship type description.
     * Unmapped values inside reserved ranges get a reserved label; anything else returns "Unknown".
     */
    public static String getShipTypeDescription(int shipType) {
        // Exact matches are checked before the range checks below, so 24 returns its hazardous
        // category D label while 26 falls through to "WIG - Reserved". Codes 1-19 give "Reserved
        // for future use".
        String desc = shipTypeMap.get(shipType);
        if (desc != null) return desc;
        // Fallback for unmapped ranges
        if (shipType >= 1  && shipType <= 19) return "Reserved for future use";
        if (shipType >= 25 && shipType <= 28) return "WIG - Reserved";
        if (shipType >= 45 && shipType <= 48) return "HSC - Reserved";
        if (shipType >= 65 && shipType <= 68) return "Passenger - Reserved";
        if (shipType >= 75 && shipType <= 78) return "Cargo - Reserved";
        if (shipType >= 85 && shipType <= 88) return "Tanker - Reserved";
        if (shipType >= 95 && shipType <= 98) return "Other type - Reserved";
        // Reached for negatives, for values above 99, and for the unmapped 38 and 39, which no
        // range check covers.
        return "Unknown";
    }

    /**
     * Returns the human-readable navigation status description.
     */
    public static String getNavStatusDescription(int navStatus) {
        // Every code from 0 to 15 is a key, so this lookup misses only for out-of-range input such
        // as -1 or 16, which gets "Unknown".
        String desc = navStatusMap.get(navStatus);
        if (desc != null) return desc;
        return "Unknown";
    }

    /**
     * Extracts the MID from an MMSI, depending on the MMSI format.
     * Returns -1 if the MMSI format is not recognised.
     */
    public static int getMid(int mmsi) {
        // The ranges are tested in this order and do not overlap. This first range takes the
        // leading three digits of an ordinary nine-digit MMSI, e.g. 227123456 / 1000000 = 227.
        if (mmsi >= 200000000 && mmsi <= 799999999) {
            return mmsi / 1000000;
        } else if (mmsi >= 980000000 && mmsi <= 999999999) {
            // Numbers from 980000000 up take digits three to five: 982271234 / 10000 = 98227, and
            // 98227 % 1000 = 227.
            return (mmsi / 10000) % 1000;
        } else if (mmsi >= 111000000 && mmsi <= 111999999) {
            // Numbers starting with 111 take digits four to six: 111227123 / 1000 = 111227, and
            // 111227 % 1000 = 227.
            return (mmsi / 1000) % 1000;
        } else if (mmsi >= 1000000 && mmsi <= 9999999) {
            // An int drops leading zeros, so a nine-digit identifier written with two leading
            // zeros arrives here as seven digits, and its first three digits are the MID: 2271234
            // / 10000 = 227.
            return mmsi / 10000;
        } else if (mmsi >= 10000000 && mmsi <= 99999999) {
            // Likewise, eight-digit values (one leading zero dropped) keep the MID in their first
            // three digits: 22712345 / 100000 = 227.
            return mmsi / 100000;
        }
        // Everything else is rejected with -1, including zero, negatives, values below 1000000,
        // and the gaps 100000000-110999999, 112000000-199999999 and 800000000-979999999.
        return -1;
    }

    /**
     * Returns null both when the MMSI format is rejected and when the extracted MID has no key, so
     * callers cannot tell the two cases apart. For example, 227123456 gives "fr", while 712000000
     * gives null.
     */
    public static String getIsoForMmsi(int mmsi) {
        int mid = getMid(mmsi);
        if (mid < 0) return null;
        return midToIso.get(mid);
    }

    /**
     * Returns the accessible asset URI for the flag SVG, or null if not found.
     */
    public static String getFlagAssetPath(int mmsi) {
        // Chains getMid and getIsoForMmsi; a null from either step yields null here. With
        // 227123456 the path ends in flags/fr.svg. The code does not check that the asset exists,
        // so each lowercase code needs a matching SVG in the app's flags asset folder.
        String iso = getIsoForMmsi(mmsi);
        return iso != null ? "file:///android_asset/flags/" + iso + ".svg" : null;
    }
}
