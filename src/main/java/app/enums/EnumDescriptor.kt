package app.enums

/**
 * The read-only list of an enum's constants in ordinal order, as enumEntries returns it.
 */
interface EnumDescriptor<E : Enum<E>> : List<E>
