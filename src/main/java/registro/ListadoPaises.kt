/*
 * Builds one immutable list when the object is first used and keeps it for the process; each entry
 * pairs a display name with its ISO code, a dial code with a leading plus, and a flag drawable.
 */
package registro

import mx.honeymustard.appzounydriver.R

/**
 * Countries offered in the dial-code picker. Mexico comes first, as it is the default.
 */
object ListadoPaises {
    /**
     * Dial codes are not unique: Canada, Estados Unidos and Republica Dominicana all use +1, so a
     * lookup by dial code alone matches three entries, and the first one found is Canada. Only
     * Mexico has its own flag; every other entry uses flag_generica.
     */
    val COUNTRIES: List<Country> = listOf(
        Country("Mexico", "MX", "+52", R.drawable.flag_mx),
        Country("Argentina", "AR", "+54", R.drawable.flag_generica),
        Country("Bolivia", "BO", "+591", R.drawable.flag_generica),
        Country("Brasil", "BR", "+55", R.drawable.flag_generica),
        Country("Canada", "CA", "+1", R.drawable.flag_generica),
        Country("Chile", "CL", "+56", R.drawable.flag_generica),
        Country("Colombia", "CO", "+57", R.drawable.flag_generica),
        Country("Costa Rica", "CR", "+506", R.drawable.flag_generica),
        Country("Cuba", "CU", "+53", R.drawable.flag_generica),
        Country("Ecuador", "EC", "+593", R.drawable.flag_generica),
        Country("El Salvador", "SV", "+503", R.drawable.flag_generica),
        Country("España", "ES", "+34", R.drawable.flag_generica),
        Country("Estados Unidos", "US", "+1", R.drawable.flag_generica),
        Country("Guatemala", "GT", "+502", R.drawable.flag_generica),
        Country("Honduras", "HN", "+504", R.drawable.flag_generica),
        Country("Nicaragua", "NI", "+505", R.drawable.flag_generica),
        Country("Panama", "PA", "+507", R.drawable.flag_generica),
        Country("Paraguay", "PY", "+595", R.drawable.flag_generica),
        Country("Peru", "PE", "+51", R.drawable.flag_generica),
        Country("Republica Dominicana", "DO", "+1", R.drawable.flag_generica),
        Country("Uruguay", "UY", "+598", R.drawable.flag_generica),
        Country("Venezuela", "VE", "+58", R.drawable.flag_generica)
    )
}
