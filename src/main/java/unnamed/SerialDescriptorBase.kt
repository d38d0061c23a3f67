/*
 * Describes a map for kotlinx.serialization: two element slots, key and value, each named by its
 * index written as a number.
 */
package unnamed

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SealedSerializationApi
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.StructureKind

/**
 * A map descriptor: even element indices are keys, odd ones values.
 */
@OptIn(ExperimentalSerializationApi::class, SealedSerializationApi::class)
abstract class SerialDescriptorBase(
    override val serialName: String,
    private val keyDescriptor: SerialDescriptor,
    private val valueDescriptor: SerialDescriptor
) : SerialDescriptor {
    override val kind: SerialKind get() = StructureKind.MAP
    override val elementsCount: Int get() = 2
    override fun getElementName(index: Int): String = index.toString()
    /**
     * Names are indices in decimal, so getElementIndex("1") gives 1; a name that is not a number
     * makes toInt throw NumberFormatException.
     */
    override fun getElementIndex(name: String): Int = name.toInt()
    override fun getElementAnnotations(index: Int): List<Annotation> = emptyList()
    override fun isElementOptional(index: Int): Boolean = false
    override fun getElementDescriptor(index: Int): SerialDescriptor =
        if (index % 2 == 0) keyDescriptor else valueDescriptor
}
