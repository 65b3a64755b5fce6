/*
 * Builds a list of fourteen PepperWork items that differ only in their first argument, which runs
 * from 1 to 14 in insertion order. Every other argument is the same literal in each entry. The
 * preference-tag and audio lists are empty, and the cover URLs are a PepperWorkCoverUrls made from
 * two empty strings. Each getTestData call creates a new list and new element objects, so no two
 * calls return the same instances.
 */
package com.syrino.ringtone.module.home.viewmodel.test

import com.syrino.ringtone.model.work.PepperWork
import com.syrino.ringtone.model.work.PepperWorkCoverUrls

class RingtoneRepo {
    /**
     * The result is typed as List, but the object behind it is a MutableList. The entry at index i
     * has first argument i + 1, for example ret[0] → 1 and ret[13] → 14.
     */
    fun getTestData(): List<PepperWork> {
        val ret = mutableListOf<PepperWork>()
        // Inside with(ret), each bare add call goes to ret. The Boolean returned by add, and the
        // block's own result, are both ignored.
        with(ret){
            // Seventeen positional arguments bind by order to PepperWork's constructor, followed
            // by four named ones. If that constructor's parameters were reordered, these literals
            // would shift onto different fields whenever their types still matched.
            add(
                PepperWork(
                    1,
                    1,
                    "fdffd",
                    23,
                    234,
                    "sdfsd",
                    mutableListOf("dfd"),
                    1,
                    34234,
                    234234,
                    23,
                    343,
                    342,
                    324,
                    34,
                    343,
                    "accountmame",
                    like = false,
                    preferenceTags = mutableListOf(),
                    audioUrls = mutableListOf(),
                    coverUrls = PepperWorkCoverUrls("","")
                )
            )

            // Second entry: only the first argument changes, to 2. mutableListOf runs again here,
            // so this entry's lists are separate objects from the first entry's.
            add(
               PepperWork(
                    2,
                    1,
                    "fdffd",
                    23,
                    234,
                    "sdfsd",
                    mutableListOf("dfd"),
                    1,
                    34234,
                    234234,
                    23,
                    343,
                    342,
                    324,
                    34,
                    343,
                    "accountmame",
                    like = false,
                    preferenceTags = mutableListOf(),
                    audioUrls = mutableListOf(),
                    coverUrls = PepperWorkCoverUrls("","")
                )
            )

            // Third entry, with first argument 3, lands at index 2 of the returned list.
            add(
               PepperWork(
                    3,
                    1,
                    "fdffd",
                    23,
                    234,
                    "sdfsd",
                    mutableListOf("dfd"),
                    1,
                    34234,
                    234234,
                    23,
                    343,
                    342,
                    324,
                    34,
                    343,
                    "accountmame",
                    like = false,
                    preferenceTags = mutableListOf(),
                    audioUrls = mutableListOf(),
                    coverUrls = PepperWorkCoverUrls("","")
                )
            )

            // Fourth entry. Like every entry here, it passes like = false and empty preferenceTags
            // and audioUrls.
            add(
                PepperWork(
                    4,
                    1,
                    "fdffd",
                    23,
                    234,
                    "sdfsd",
                    mutableListOf("dfd"),
                    1,
                    34234,
                    234234,
                    23,
                    343,
                    342,
                    324,
                    34,
                    343,
                    "accountmame",
                    like = false,
                    preferenceTags = mutableListOf(),
                    audioUrls = mutableListOf(),
                    coverUrls = PepperWorkCoverUrls("","")
                )
            )

            // Fifth entry, first argument 5. The second positional argument stays 1, as in every
            // entry.
            add(
                PepperWork(
                    5,
                    1,
                    "fdffd",
                    23,
                    234,
                    "sdfsd",
                    mutableListOf("dfd"),
                    1,
                    34234,
                    234234,
                    23,
                    343,
                    342,
                    324,
                    34,
                    343,
                    "accountmame",
                    like = false,
                    preferenceTags = mutableListOf(),
                    audioUrls = mutableListOf(),
                    coverUrls = PepperWorkCoverUrls("","")
                )
            )

            // Sixth entry. The string arguments repeat the same literals as all the others, so no
            // field except the first argument tells the entries apart.
            add(
               PepperWork(
                    6,
                    1,
                    "fdffd",
                    23,
                    234,
                    "sdfsd",
                    mutableListOf("dfd"),
                    1,
                    34234,
                    234234,
                    23,
                    343,
                    342,
                    324,
                    34,
                    343,
                    "accountmame",
                    like = false,
                    preferenceTags = mutableListOf(),
                    audioUrls = mutableListOf(),
                    coverUrls = PepperWorkCoverUrls("","")
                )
            )

            // Seventh entry, first argument 7, at index 6.
            add(
              PepperWork(
                    7,
                    1,
                    "fdffd",
                    23,
                    234,
                    "sdfsd",
                    mutableListOf("dfd"),
                    1,
                    34234,
                    234234,
                    23,
                    343,
                    342,
                    324,
                    34,
                    343,
                    "accountmame",
                    like = false,
                    preferenceTags = mutableListOf(),
                    audioUrls = mutableListOf(),
                    coverUrls = PepperWorkCoverUrls("","")
                )
            )

            add(
               PepperWork(
                    8,
                    1,
                    "fdffd",
                    23,
                    234,
                    "sdfsd",
                    mutableListOf("dfd"),
                    1,
                    34234,
                    234234,
                    23,
                    343,
                    342,
                    324,
                    34,
                    343,
                    "accountmame",
                    like = false,
                    preferenceTags = mutableListOf(),
                    audioUrls = mutableListOf(),
                    coverUrls = PepperWorkCoverUrls("","")
                )
            )

            add(
               PepperWork(
                    9,
                    1,
                    "fdffd",
                    23,
                    234,
                    "sdfsd",
                    mutableListOf("dfd"),
                    1,
                    34234,
                    234234,
                    23,
                    343,
                    342,
                    324,
                    34,
                    343,
                    "accountmame",
                    like = false,
                    preferenceTags = mutableListOf(),
                    audioUrls = mutableListOf(),
                    coverUrls = PepperWorkCoverUrls("","")
                )
            )

            // Tenth entry, first argument 10. Its seventh positional argument is a one-element
            // list built fresh for this entry.
            add(
               PepperWork(
                    10,
                    1,
                    "fdffd",
                    23,
                    234,
                    "sdfsd",
                    mutableListOf("dfd"),
                    1,
                    34234,
                    234234,
                    23,
                    343,
                    342,
                    324,
                    34,
                    343,
                    "accountmame",
                    like = false,
                    preferenceTags = mutableListOf(),
                    audioUrls = mutableListOf(),
                    coverUrls = PepperWorkCoverUrls("","")
                )
            )

            // Eleventh entry. Only the indentation differs from the blocks above; the values
            // follow the same pattern, with first argument 11.
            add(
               PepperWork(
                   11,
                   1,
                   "fdffd",
                   23,
                   234,
                   "sdfsd",
                   mutableListOf("dfd"),
                   1,
                   34234,
                   234234,
                   23,
                   343,
                   342,
                   324,
                   34,
                   343,
                   "accountmame",
                   like = false,
                   preferenceTags = mutableListOf(),
                   audioUrls = mutableListOf(),
                   coverUrls = PepperWorkCoverUrls("","")
               )
            )

            add(
               PepperWork(
                   12,
                   1,
                   "fdffd",
                   23,
                   234,
                   "sdfsd",
                   mutableListOf("dfd"),
                   1,
                   34234,
                   234234,
                   23,
                   343,
                   342,
                   324,
                   34,
                   343,
                   "accountmame",
                   like = false,
                   preferenceTags = mutableListOf(),
                   audioUrls = mutableListOf(),
                   coverUrls = PepperWorkCoverUrls("","")
               )
            )

            add(
               PepperWork(
                   13,
                   1,
                   "fdffd",
                   23,
                   234,
                   "sdfsd",
                   mutableListOf("dfd"),
                   1,
                   34234,
                   234234,
                   23,
                   343,
                   342,
                   324,
                   34,
                   343,
                   "accountmame",
                   like = false,
                   preferenceTags = mutableListOf(),
                   audioUrls = mutableListOf(),
                   coverUrls = PepperWorkCoverUrls("","")
               )
            )

            // Last entry, first argument 14, which brings the list size to 14.
            add(
               PepperWork(
                   14,
                   1,
                   "fdffd",
                   23,
                   234,
                   "sdfsd",
                   mutableListOf("dfd"),
                   1,
                   34234,
                   234234,
                   23,
                   343,
                   342,
                   324,
                   34,
                   343,
                   "accountmame",
                   like = false,
                   preferenceTags = mutableListOf(),
                   audioUrls = mutableListOf(),
                   coverUrls = PepperWorkCoverUrls("","")
               )
            )
        }

        // ret is exposed as a read-only List, so a caller needs a cast back to MutableList to add
        // to it.
        return ret
    }

}
