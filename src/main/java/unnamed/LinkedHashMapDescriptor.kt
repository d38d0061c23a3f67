/*
 * Describes a LinkedHashMap for serialization, handing its serial name and key and value
 * descriptors to the base.
 */
package unnamed

import kotlinx.serialization.descriptors.SerialDescriptor

class LinkedHashMapDescriptor(
    keyDescriptor: SerialDescriptor,
    valueDescriptor: SerialDescriptor
) : SerialDescriptorBase(
    "kotlin.collections.LinkedHashMap",
    keyDescriptor,
    valueDescriptor
)
