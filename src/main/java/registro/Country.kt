package registro

/**
 * A country offered for the phone number: its name, ISO code, dial code and flag drawable.
 */
class Country(var name: String, var code: String, var dialCode: String, var flag: Int)
