/*
 * Wraps an enum's constants array in a list that also serves as its descriptor.
 */
@file:JvmName("EnumEntriesFactory")

package app.enums

fun <E : Enum<E>> enumEntries(entries: Array<E>): EnumDescriptor<E> = EnumEntriesList(entries);
