/*
 * Lists each channel and app brand as an enum constant with several alternative identifiers, and
 * turns loose strings or legacy numeric ids back into a constant. getBrandFromString tries each
 * constant in declaration order against six of its identifiers, ignoring case. If none match, it
 * tries a small alias table and then falls back to UNKNOWN, so it never returns null.
 * getParentBrand works only on exact legacyId strings: it folds a few channel brands into the
 * brand that groups them, and otherwise returns the brand with that legacyId or null. Because
 * lookups take the first match, the order of the constants decides which brand wins when
 * identifiers are shared.
 */
package com.evtetec.datg.nebula.config.model

/**
 * Only id, legacyId and resourceId are required. analyticsId, displayName and telemetryId copy id
 * when omitted, and appName stays null, so DISNEY_JR("djr", "008", "DisneyJunior") reports "djr"
 * for its analytics, display and telemetry ids. Positional arguments fill the parameters in this
 * order, which is why some entries switch to named arguments to skip the middle ones.
 */
enum class Brand(
        val id: String,
        val legacyId: String,
        val resourceId: String,
        val analyticsId: String = id,
        val appName: String? = null,
        val displayName: String = id,
        val hasMultipleBrands: Boolean = false,
        val telemetryId: String = id) {
    /**
     * Declared first, so lookups reach it before any other entry. With a null input,
     * getBrandFromString compares null with this entry's null appName and returns UNKNOWN.
     */
    UNKNOWN("000", "000", "000"),
    /**
     * Its resourceId "ABC" is also used by ABC_NEWS and OSCAR. Because ABC comes earlier,
     * getBrandFromString returns ABC for "abc" in any letter case.
     */
    ABC("abc", "001", "ABC", "abc", "abcv2", "ABC", true),
    /**
     * Passes all eight arguments, which makes it the only entry whose telemetryId differs from its
     * id.
     */
    FREEFORM("abcf", "002", "ABCFamily", "ff", "ff", "Freeform", false, "freeform"),
    /**
     * Positional arguments give analyticsId and appName "abcnews" and displayName "ABC News".
     * getParentBrand maps its legacyId "003" to ABC.
     */
    ABC_NEWS("abcnews", "003", "ABC", "abcnews", "abcnews", "ABC News"),
    DISNEY("dch", "004", "Disney", "dis"),
    OSCAR("oscar", "005", "ABC"),
    DISNEY_JR("djr", "008", "DisneyJunior"),
    DISNEY_XD("dxd", "009", "DisneyXD"),
    DISNEY_NOW("dnow", "011", "DisneyNow", "dnw", "dnow"),
    FX("fx", "020", "fx", displayName = "FX"),
    FXX("fxx", "021", "fxx", displayName = "FXX"),
    FXM("fxm", "022", "fxm", displayName = "FXM"),
    /**
     * FX_NOW, NAT_GEO_TV, FOX_PLAY_LATAM and ABC are the entries flagged hasMultipleBrands.
     * getParentBrand returns FX_NOW, NAT_GEO_TV and ABC as parents of other brands.
     */
    FX_NOW("fxnow", "025", "", "fxn", "fxnow", hasMultipleBrands = true),
    NAT_GEO("natgeo", "023", "ngc", "ngc", displayName = "Nat Geo"),
    NAT_GEO_WILD("natgeowild", "024", "ngw", "ngw", displayName = "Nat Geo WILD"),
    NAT_GEO_TV("natgeotv", "026", "", "ngtv", "natgeotv", hasMultipleBrands = true),
    FOX_PREMIUM("foxpremium", "030", ""),
    FOX_LIFE_LATAM("foxlifelatam", "031", ""),
    FX_LATAM("fxlatam", "032", ""),
    FOX_LATAM("foxlatam", "033", ""),
    NAT_GEO_LATAM("natgeolatam", "034", ""),
    NAT_GEO_KIDS_LATAM("natgeokidslatam", "035", ""),
    NAT_GEO_WILD_LATAM("natgeowildlatam", "036", ""),
    FOX_PLAY_LATAM("foxplaylatam", "040", "", "foxplay", "foxplaylatam", hasMultipleBrands = true),
    FOX_SERIES_HD("foxserieshd", "041", "FoxSeriesHD", displayName = "FOX SERIES HD"),
    FOX_MOVIES_HD("foxmovieshd", "042", "FoxMoviesHD", displayName = "FOX MOVIES HD"),
    FX_MOVIES_MEXICO_HD("fxmoviesmexicohd", "043", "FXMoviesMexicoHD", displayName = "FXMovies MEXICO HD"),
    FOX_ACTION_HD("foxactionhd", "044", "FoxActionHD", displayName = "FOX ACTION HD"),
    FOX_FAMILY_HD("foxfamilyhd", "045", "FoxFamilyHD", displayName = "FOX FAMILY HD"),
    FOX_COMEDY_HD("foxcomedyhd", "046", "FoxComedyHD", displayName = "FOX COMEDY HD"),
    CINE_CANA_MEXICO_HD("cinecanamexicohd", "047", "CinecanaMexicoHD", displayName = "CINECANAL MEXICO HD"),
    FOX_CINEMA_HD("foxcinemahd", "048", "FoxCinemaHD", displayName = "FOX CINEMA HD"),
    FOX_CLASSICS_HD("foxclassichd", "049", "FoxClassicsHD", displayName = "FOX CLASSICS HD"),
    FOX_PREMIUM1_BRA("foxpremium1bra", "050", "FoxPremium1Bra", displayName = "Fox Premium 1 BRA"),
    FOX_PREMIUM2_BRA("foxpremium2bra", "051", "FoxPremium2Bra", displayName = "Fox Premium 2 BRA"),
    CINE_CANA_ARGENTINA_HD("cinecanaargentinahd", "052", "CineCanaArgentinaHD", displayName = "Cinecanal Argentina HD"),
    FX_MOVIES_ARGENTINA_HD("fxmoviesargentinahd", "053", "FXMoviesArgentinaHD", displayName = "FXMovies Argentina HD"),
    CINE_CANA_CHILE_HD("cinecanachilehd", "054", "CinecanaChileHD", displayName = "Cinecanal Chile HD"),
    FX_MOVIES_CHILE_HD("fxmovieschilehd", "055", "FXMoviesChileHD", displayName = "FXMovies Chile HD"),
    CINE_CANAL_CENTRAL_HD("cinecanalcentralhd", "056", "CinecanalCentralHD", displayName = "CiINECANAL Central HD"),
    CINE_CANAL_COLOMBIA_HD("cinecanalcolombiahd", "057", "CinecanalColombiaHD", displayName = "CiINECANAL Colombia HD"),
    FX_MOVIES_CENTRAL_HD("fxmoviescentralhd", "058", "FXMoviesCentralHD", displayName = "FXMovies Central HD"),
    BABY_TV_LATAM("babytclatam", "059", "BabyTVLATAM", displayName = "BABY TV LATAM"),
    BABY_TV_BRASIL("babytvbrasil", "060", "BabyTVBrasil", displayName = "BABY TV BRASIL"),
    NAT_GEO_WILD_HD("natgeowildhd", "061", "NatGeoWildHD", displayName = "NAT GEO WILD HD"),
    FOX_LAT_HD("foxlathd", "062", "FoxLatHD", displayName = "FOX LAT HD"),
    FOX_MEXICO_HD("foxmexicohd", "063", "FoxMexicoHD", displayName = "FOX MEXICO HD"),
    FOX_GEO_MEXICO_HD("foxgeomexicohd", "064", "FoxGeoMexicoHD", displayName = "NAT GEO MEXICO HD"),
    NAT_GEO_CENTRAL_HD("natgeocentralhd", "065", "NatGeoCentralHD", displayName = "NAT GEO CENTRAL HD"),
    FX_CHILE_HD("fxchilehd", "066", "FXChileHD", displayName = "FX CHILE HD"),
    NG_KIDS_MEX_CHI("ngkidsmexchi", "067", "NGKidsMexChi", displayName = "NG KIDS MEX CHI"),
    FX_MEXICO_HD("fxmexicohd", "068", "FXMexicoHD", displayName = "FX MEXICO HD"),
    FOX_LIFE_MEXICO_HD("foxlifemexicohd", "069", "FoxLifeMexicoHD", displayName = "FOX LIFE MEXICO HD"),
    NG_KIDS_ARGCOL("ngkidsargcol", "070", "NGKidsArgCol", displayName = "NG KIDS ARG COL"),
    NAT_GEO_CHILE_HD("natgeochilehd", "071", "NatGeoChileHD", displayName = "NAT GEO CHILE HD"),
    FOX_CENTRO_AMERICA_HD("foxcentroamericahd", "072", "FoxCentroAmericaHD", displayName = "FOX CENTRO AMERICA HD"),
    FOX_SPORTS_COLOMBIA("foxsportscolombia", "073", "FoxSportsColombia", displayName = "FOX SPORTS COLOMBIA"),
    FOX_PERU_HD("foxperuhd", "074", "FoxPeruHD", displayName = "FOX PERU HD"),
    FX_COLOMBIA("fxcolombia", "075", "FXColombia", displayName = "FX COLOMBIA"),
    FOX_CHILE("foxchile", "076", "FoxChile", displayName = "FOX CHILE"),
    FOX_COLOMBIA("foxcolombia", "077", "FoxColombia", displayName = "FOX COLOMBIA"),
    FX_CENTRAL_HD("fxcentralhd", "078", "FXCentralHD", displayName = "FX CENTRAL HD"),
    FOX_LIFE_CENTRAL_HD("foxlifecentralhd", "079", "FoxLifeCentralHD", displayName = "FOX LIFE CENTRAL HD"),
    NAT_GEO_COLOMBIA_HD("natgeocolombiahd", "080", "NatGeoColombiaHD", displayName = "NAT GEO COLOMBIA HD"),
    FOX_BRASIL_HD("foxbrasilhd", "081", "FoxBrasilHD", displayName = "FOX BRASIL HD"),
    NAT_GEO_BRASIL_HD("natgeobrasilhd", "082", "NatGeoBrasilHD", displayName = "NAT GEO BRASIL HD"),
    FX_BRASIL_HD("fxbrasilhd", "083", "FXBrasilHD", displayName = "FX BRASIL HD"),
    FOX_LIFE_BRASIL_HD("foxlifebrasilhd", "084", "FoxLifeBrasilHD", displayName = "FOX LIFE BRASIL HD"),
    NG_WILD_BRA_HD("ngwildbrahd", "085", "NGWildBraHD", displayName = "NG WILD BRA HD"),
    NG_KIDS_BRASIL_HD("ngkidsbrasilhd", "086", "NGKidsBrasilHD", displayName = "NG KIDS BRASIL HD"),
    FOX_SPORTS_BRASIL1("foxsportsbrasil1", "087", "FoxSportsBrasil1", displayName = "FOX SPORTS BRASIL 1"),
    FOX_SPORTS_BRASIL2("foxsportsbrasil2", "088", "FoxSportsBrasil2", displayName = "FOX SPORTS BRASIL 2"),
    FOX_SPORTS_CHILE_PREMIUM("foxsportschilepremium", "089", "FoxSportsChilePremium", displayName = "FOX SPORTS CHILE PREMIUM"),
    FOX_SPORTS_CHILE_BASICO("foxsportschilebasico", "090", "FoxSportsChileBasico", displayName = "FOX SPORTS CHILE BASICO"),
    FOX_SPORTS_PREMIUM("foxsportspremium", "091", "FoxSportsPremium", displayName = "FOX SPORTS PREMIUM"),
    FOX_ARGENTIA_HD("foxargentiahs", "092", "FoxArgentiaHD", displayName = "FOX ARGENTINA HD"),
    NAT_GEO_ARGENTINA_HD("natgeoargentinahd", "093", "NatGeoArgentinaHD", displayName = "NAT GEO ARGENTINA HD"),
    FX_ARGENTINA_HD("fxargentinahs", "094", "FXArgentinaHD", displayName = "FX ARGENTINA HD"),
    FOX_LIFEARGENTINA_HD("foxlifeargentinahd", "095", "FoxLifeArgentinaHD", displayName = "FOX LIFE ARGENTINA HD"),
    FOX_SPORTS2_ARGENTINA_HD("foxsports2argentinahd", "096", "FoxSports2ArgentinaHD", displayName = "FOX SPORTS 2 ARGENTINA HD"),
    FOX_SPORTS_BLACKOUT_HD("foxsportsblackouthd", "097", "FoxSportsBlackOutHD", displayName = "FOX SPORTS BLACK OUT HD"),
    FOX_SPORTS1_SUR_HD("foxsports1surhd", "098", "FoxSports1SurHD", displayName = "FOX SPORTS 1 SUR HD"),
    FOX_SPORTS1_ARGENTINA_HD("foxsports1argentinahd", "099", "FoxSports1ArgentinaHD", displayName = "FOX SPORTS 1 ARGENTINA HD"),
    FOX_SPORTS2_MEXICO_HD("foxsports2mexicohd", "104", "FoxSports2MexicoHD", displayName = "FOX SPORTS 2 MEXICO HD"),
    FOX_SPORTS3_CONONORTE_HD("foxsports3cononortehd", "105", "FoxSports3ConoNorteHD", displayName = "FOX SPORTS 3 CONO NORTE HD"),
    FOX_SPORTS3_CONOSUR_HD("foxsports3conosurhd", "106", "FoxSports3ConoSurHD", displayName = "FOX SPORTS 3 CONO SUR HD"),
    FOX_SPORTS_VENEZUELA("foxsportsvenezuela", "109", "FoxSportsVenezuela", displayName = "FOX SPORTS VENEZUELA"),
    FOX_SPORTS2_SUR_HD("foxsports2surhd", "110", "FoxSports2SurHD", displayName = "FOX SPORTS 2 SUR HD"),
    FOX_SPORTS_CONONORTE_HD("foxsportscononortehd", "111", "FoxSportsConoNorteHD", displayName = "FOX SPORTS CONO NORTE HD"),
    FOX_SPORTS2_CONONORTE_HD("foxsports2cononortehd", "112", "FoxSports2ConoNorteHD", displayName = "FOX SPORTS 2 CONO NORTE HD"),
    FOX_SPORTS_MEXICO_HD("foxsportsmexicohd", "113", "FoxSportsMexicoHD", displayName = "FOX SPORTS MEXICO HD"),
    FOX_BRASIL_SD("foxbrasilsd", "114", "FoxBrasilSD", displayName = "FOX BRASIL SD"),
    FOX_SPORTS_BRASIL1_SD("foxsportsbrasil1sd", "115", "FoxSportsBrasil1SD", displayName = "FOX SPORTS BRASIL 1 SD"),
    FOX_SPORTS2_BRASIL_SD("foxsports2brasilsd", "116", "FoxSports2BrasilSD", displayName = "FOX SPORTS 2 BRASIL SD"),
    BABY_TV_BRASIL_SD("babytvbrasilsd", "117", "BabyTVBrasilSD", displayName = "BABY TV BRASIL SD"),
    NAT_GEO_BRASIL_SD("natgeobrasilsd", "118", "NatGeoBrasilSD", displayName = "NAT GEO BRASIL SD"),
    NAT_GEO_WILD_BRASIL_SD("natgeowildbrasilsd", "119", "NatGeoWildBrasilSD", displayName = "NAT GEO WILD BRASIL SD"),
    FX_BRASIL_SD("fxbrasilsd", "120", "FXBrasilSD", displayName = "FX BRASIL SD"),
    FOX_LIFE_BRASIL_SD("foxlifebrasilsd", "121", "FoxLifeBrasilSD", displayName = "FOX LIFE BRASIL SD"),


    /**
     * All OTV entries share analyticsId "abcotv", so a lookup by that value stops at OTV_KABC.
     * Each one is told apart by its id, appName or displayName; for example, "wls" and "abcotvwls"
     * both give OTV_WLS.
     */
    OTV_KABC("kabc", "201", "", "abcotv", "abcotvkabc", "KABC"),
    OTV_KFSN("kfsn", "202", "", "abcotv", "abcotvkfsn", "KFSN"),
    OTV_KGO("kgo", "203", "", "abcotv", "abcotvkgo", "KGO"),
    OTV_KTRK("ktrk", "204", "", "abcotv", "abcotvktrk", "KTRK"),
    OTV_WABC("wabc", "205", "", "abcotv", "abcotvwabc", "WABC"),
    OTV_WLS("wls", "206", "", "abcotv", "abcotvwls", "WLS"),
    OTV_WPVI("wpvi", "207", "", "abcotv", "abcotvwpvi", "WPVI"),
    OTV_WTVD("wtvd", "208", "", "abcotv", "abcotvwtvd", "WTVD"),

    /**
     * Declared last, so any identifier it shared with an earlier constant would resolve to the
     * earlier one. As the final constant it ends with the semicolon that must come before the
     * enum's members.
     */
    FAST("fast", "200", "fast", displayName = "FAST");

    /**
     * Shows six of the eight properties, leaving out hasMultipleBrands and telemetryId. appName
     * and displayName are not quoted, so a null appName prints as null.
     */
    override fun toString(): String {
        return "Brand(id='$id', legacyId='$legacyId', resourceId='$resourceId', analyticsId='$analyticsId'," +
                " appName=$appName, displayName=$displayName)"
    }

    companion object {
        @JvmStatic
        fun getBrandFromString(value: String?): Brand {
            // values() walks the constants in declaration order and find stops at the first hit,
            // so the earliest constant wins when two share a value.
            return values().find {
                // Lowercasing both sides makes the match ignore case. A null value stays null
                // through the safe call.
                val lowerCaseValue = value?.toLowerCase()
                // The six comparisons cover every identifier except telemetryId. appName needs a
                // safe call because it may be null, and only that comparison can be true for a
                // null input.
                lowerCaseValue == it.id.toLowerCase() ||
                        lowerCaseValue == it.legacyId.toLowerCase() ||
                        lowerCaseValue == it.resourceId.toLowerCase() ||
                        lowerCaseValue == it.analyticsId.toLowerCase() ||
                        lowerCaseValue == it.appName?.toLowerCase() ||
                        lowerCaseValue == it.displayName.toLowerCase()
            } ?: when(value?.toLowerCase()) {
                "dc" -> DISNEY
                "osc" -> OSCAR
                else -> UNKNOWN
            }
        }

        /**
         * Unlike getBrandFromString, this compares legacyId exactly, with case, and can return
         * null. Example: "021" maps to FX_NOW; "004" has no parent rule and returns DISNEY itself;
         * null, or an id no constant carries, returns null.
         */
        @JvmStatic
        fun getParentBrand(brandLegacyId: String?): Brand? {
            // The parent rules are checked before the general lookup, so ABC_NEWS, FX, FXX, FXM,
            // NAT_GEO and NAT_GEO_WILD never return themselves from here.
            return when {
                brandLegacyId == ABC_NEWS.legacyId -> ABC
                // FX ("020"), FXX ("021") and FXM ("022") all fold into FX_NOW.
                brandLegacyId == FX.legacyId || brandLegacyId == FXX.legacyId
                        || brandLegacyId == FXM.legacyId -> FX_NOW
                // NAT_GEO ("023") and NAT_GEO_WILD ("024") both fold into NAT_GEO_TV.
                brandLegacyId == NAT_GEO.legacyId || brandLegacyId == NAT_GEO_WILD.legacyId -> NAT_GEO_TV
                else -> values().find { it.legacyId == brandLegacyId }
            }
        }
    }
}
