/**
 * Element of the slot array.
 */
final class Slot {
}
