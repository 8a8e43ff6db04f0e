/*
 * Keeps a static table naming the data files the calendar can use, with every name mapped to true,
 * so a key's presence is what answers whether a file is available. initFileMap fills the table
 * once, lazily: callers must invoke it before reading availableFiles, since until then the table
 * starts empty and every lookup misses. The keys are per-year holiday files for 2024 through 2027
 * in the form year_code.json, plus six fixed text and json files. Counting the blocks below gives
 * 39 + 38 + 39 + 38 + 6 = 160 entries.
 */
package info.selmevia.calendar;

import java.util.Hashtable;

public class CalendarDataFiles {
    /**
     * Public, static and non-final, so any code may read, add to or replace the table; Hashtable
     * rejects null keys and null values with a NullPointerException, and get returns null for a
     * name that was never put.
     */
    public static Hashtable<String, Boolean> availableFiles = new Hashtable<>();

    /**
     * Idempotent: the first call on an empty table loads every name, and later calls do nothing.
     * The fill depends on size alone, so a table that already holds even one entry, whether added
     * directly through the public field or left from an earlier call, is not topped up with the
     * missing names.
     */
    public static void initFileMap() {
        // The field can be set to null from outside; recreating it here keeps the size check below
        // from throwing.
        if (availableFiles == null) {
            availableFiles = new Hashtable<>();
        }
        // Zero entries is the only trigger for loading, which is what makes repeat calls cheap.
        if (availableFiles.size() == 0) {
            // Keys are exact, case-sensitive file names: a lookup must match the year prefix, the
            // underscore-separated code and the .json suffix character for character, so
            // 2024_at.json hits while 2024_AT.json or 2024_at misses.
            availableFiles.put("2024_at.json", true);
            availableFiles.put("2024_au_atc.json", true);
            availableFiles.put("2024_au_nt.json", true);
            availableFiles.put("2024_au_nws.json", true);
            availableFiles.put("2024_au_ql.json", true);
            availableFiles.put("2024_au_sa.json", true);
            availableFiles.put("2024_au_tas.json", true);
            availableFiles.put("2024_au_vic.json", true);
            availableFiles.put("2024_au_wa.json", true);
            availableFiles.put("2024_be.json", true);
            availableFiles.put("2024_ca.json", true);
            // The cn name appears in this block and in 2026 only; 2025 and 2027 list no cn file,
            // so a lookup for 2025_cn.json finds nothing.
            availableFiles.put("2024_cn.json", true);
            availableFiles.put("2024_de.json", true);
            availableFiles.put("2024_dk.json", true);
            availableFiles.put("2024_es.json", true);
            availableFiles.put("2024_fi.json", true);
            availableFiles.put("2024_fr.json", true);
            availableFiles.put("2024_hk.json", true);
            availableFiles.put("2024_in.json", true);
            availableFiles.put("2024_ir.json", true);
            availableFiles.put("2024_it.json", true);
            availableFiles.put("2024_jp.json", true);
            availableFiles.put("2024_kr.json", true);
            availableFiles.put("2024_ma.json", true);
            availableFiles.put("2024_my.json", true);
            availableFiles.put("2024_nl.json", true);
            availableFiles.put("2024_no.json", true);
            availableFiles.put("2024_nz.json", true);
            availableFiles.put("2024_ph.json", true);
            availableFiles.put("2024_ru.json", true);
            availableFiles.put("2024_se.json", true);
            availableFiles.put("2024_sg.json", true);
            availableFiles.put("2024_th.json", true);
            availableFiles.put("2024_tw.json", true);
            // Three numbered uk files are registered per year as separate keys, and each must be
            // looked up by its own name.
            availableFiles.put("2024_uk1.json", true);
            availableFiles.put("2024_uk2.json", true);
            availableFiles.put("2024_uk3.json", true);
            availableFiles.put("2024_us.json", true);
            availableFiles.put("2024_za.json", true);


            // This block holds 38 names, one fewer than 2024, because it has no cn entry.
            availableFiles.put("2025_at.json", true);
            availableFiles.put("2025_au_atc.json", true);
            availableFiles.put("2025_au_nt.json", true);
            availableFiles.put("2025_au_nws.json", true);
            availableFiles.put("2025_au_ql.json", true);
            availableFiles.put("2025_au_sa.json", true);
            availableFiles.put("2025_au_tas.json", true);
            availableFiles.put("2025_au_vic.json", true);
            availableFiles.put("2025_au_wa.json", true);
            availableFiles.put("2025_be.json", true);
            availableFiles.put("2025_ca.json", true);
            availableFiles.put("2025_de.json", true);
            availableFiles.put("2025_dk.json", true);
            availableFiles.put("2025_es.json", true);
            availableFiles.put("2025_fi.json", true);
            availableFiles.put("2025_fr.json", true);
            availableFiles.put("2025_hk.json", true);
            availableFiles.put("2025_in.json", true);
            availableFiles.put("2025_ir.json", true);
            availableFiles.put("2025_it.json", true);
            availableFiles.put("2025_jp.json", true);
            availableFiles.put("2025_kr.json", true);
            availableFiles.put("2025_ma.json", true);
            availableFiles.put("2025_my.json", true);
            availableFiles.put("2025_nl.json", true);
            availableFiles.put("2025_no.json", true);
            availableFiles.put("2025_nz.json", true);
            availableFiles.put("2025_ph.json", true);
            availableFiles.put("2025_ru.json", true);
            availableFiles.put("2025_se.json", true);
            availableFiles.put("2025_sg.json", true);
            availableFiles.put("2025_th.json", true);
            availableFiles.put("2025_tw.json", true);
            availableFiles.put("2025_uk1.json", true);
            availableFiles.put("2025_uk2.json", true);
            availableFiles.put("2025_uk3.json", true);
            availableFiles.put("2025_us.json", true);
            availableFiles.put("2025_za.json", true);


            // Same 39 names as the 2024 block, including cn, with only the year prefix changed.
            availableFiles.put("2026_at.json", true);
            availableFiles.put("2026_au_atc.json", true);
            availableFiles.put("2026_au_nt.json", true);
            availableFiles.put("2026_au_nws.json", true);
            availableFiles.put("2026_au_ql.json", true);
            availableFiles.put("2026_au_sa.json", true);
            availableFiles.put("2026_au_tas.json", true);
            availableFiles.put("2026_au_vic.json", true);
            availableFiles.put("2026_au_wa.json", true);
            availableFiles.put("2026_be.json", true);
            availableFiles.put("2026_ca.json", true);
            availableFiles.put("2026_cn.json", true);
            availableFiles.put("2026_de.json", true);
            availableFiles.put("2026_dk.json", true);
            availableFiles.put("2026_es.json", true);
            availableFiles.put("2026_fi.json", true);
            availableFiles.put("2026_fr.json", true);
            availableFiles.put("2026_hk.json", true);
            availableFiles.put("2026_in.json", true);
            availableFiles.put("2026_ir.json", true);
            availableFiles.put("2026_it.json", true);
            availableFiles.put("2026_jp.json", true);
            availableFiles.put("2026_kr.json", true);
            availableFiles.put("2026_ma.json", true);
            availableFiles.put("2026_my.json", true);
            availableFiles.put("2026_nl.json", true);
            availableFiles.put("2026_no.json", true);
            availableFiles.put("2026_nz.json", true);
            availableFiles.put("2026_ph.json", true);
            availableFiles.put("2026_ru.json", true);
            availableFiles.put("2026_se.json", true);
            availableFiles.put("2026_sg.json", true);
            availableFiles.put("2026_th.json", true);
            availableFiles.put("2026_tw.json", true);
            availableFiles.put("2026_uk1.json", true);
            availableFiles.put("2026_uk2.json", true);
            availableFiles.put("2026_uk3.json", true);
            availableFiles.put("2026_us.json", true);
            availableFiles.put("2026_za.json", true);



            // Same 38 names as 2025, again without cn; 2027 is the last year registered, so any
            // name for a later year misses.
            availableFiles.put("2027_at.json", true);
            availableFiles.put("2027_au_atc.json", true);
            availableFiles.put("2027_au_nt.json", true);
            availableFiles.put("2027_au_nws.json", true);
            availableFiles.put("2027_au_ql.json", true);
            availableFiles.put("2027_au_sa.json", true);
            availableFiles.put("2027_au_tas.json", true);
            availableFiles.put("2027_au_vic.json", true);
            availableFiles.put("2027_au_wa.json", true);
            availableFiles.put("2027_be.json", true);
            availableFiles.put("2027_ca.json", true);
            availableFiles.put("2027_de.json", true);
            availableFiles.put("2027_dk.json", true);
            availableFiles.put("2027_es.json", true);
            availableFiles.put("2027_fi.json", true);
            availableFiles.put("2027_fr.json", true);
            availableFiles.put("2027_hk.json", true);
            availableFiles.put("2027_in.json", true);
            availableFiles.put("2027_ir.json", true);
            availableFiles.put("2027_it.json", true);
            availableFiles.put("2027_jp.json", true);
            availableFiles.put("2027_kr.json", true);
            availableFiles.put("2027_ma.json", true);
            availableFiles.put("2027_my.json", true);
            availableFiles.put("2027_nl.json", true);
            availableFiles.put("2027_no.json", true);
            availableFiles.put("2027_nz.json", true);
            availableFiles.put("2027_ph.json", true);
            availableFiles.put("2027_ru.json", true);
            availableFiles.put("2027_se.json", true);
            availableFiles.put("2027_sg.json", true);
            availableFiles.put("2027_th.json", true);
            availableFiles.put("2027_tw.json", true);
            availableFiles.put("2027_uk1.json", true);
            availableFiles.put("2027_uk2.json", true);
            availableFiles.put("2027_uk3.json", true);
            availableFiles.put("2027_us.json", true);
            availableFiles.put("2027_za.json", true);



            // These six names carry no year prefix and are registered once, so their availability
            // does not depend on the year being shown.
            availableFiles.put("license.txt", true);
            availableFiles.put("location.json", true);
            availableFiles.put("simp.txt", true);
            availableFiles.put("simplified.txt", true);
            availableFiles.put("trad.txt", true);
            availableFiles.put("traditional.txt", true);
        }

    }
}
