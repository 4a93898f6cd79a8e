/*
 * Thin value wrapper around an ASM Type, created through the companion factories from descriptors,
 * internal names, dotted class names or an existing ASM type, and unwrapped again with asAsmType.
 * Equality and hashing delegate to the wrapped ASM type.
 */
package com.solratra.gradle.instrumentor.util

import com.google.common.base.MoreObjects
import java.util.Objects
import org.objectweb.asm.Opcodes

class Type private constructor(private val asmType: org.objectweb.asm.Type) {

    companion object {
        /**
         * Shared wrapper for java.lang.Object, built once when the companion initializes.
         */
        val OBJECT = fromDescriptor("Ljava/lang/Object;")

        fun fromDescriptor(descriptor: String?): Type {
            return Type(org.objectweb.asm.Type.getType(descriptor))
        }

        /**
         * Returns null for a null name instead of creating a type.
         */
        fun fromInternalName(internalName: String?): Type? {
            return if (internalName == null) null else Type(org.objectweb.asm.Type.getObjectType(internalName))
        }

        fun from(asmType: org.objectweb.asm.Type): Type {
            return Type(asmType)
        }

        fun fromClassDataName(name: String): Type? {
            // Turns dotted names into internal form, e.g. java.lang.String becomes
            // java/lang/String.
            return fromInternalName(name.replace(".", "/"))
        }
    }

    val descriptor: String get() {
        return asmType.descriptor
    }

    val internalName: String get() {
        return asmType.internalName
    }

    /**
     * Local-slot width from ASM: 2 for long and double, 0 for void, 1 otherwise; Method sums these
     * to lay out parameter slots.
     */
    fun getSize() = asmType.size

    /**
     * 返回与该 ASM 类型对应的 “xLOAD” 操作码。
     */
    val varLoadOpcode get() = asmType.getOpcode(Opcodes.ILOAD)

    override fun equals(other: Any?): Boolean {
        if(this === other){
            return true
        }
        if(other == null || other::class.java != Type::class.java){
            return false
        }
        val that = other as Type
        return this.asmType == that.asmType
    }

    override fun hashCode(): Int {
        return Objects.hashCode(this.asmType)
    }

    override fun toString(): String {
        // Prints the internal name rather than the descriptor.
        return MoreObjects.toStringHelper(this).add("type", this.internalName).toString()
    }

    fun asAsmType(): org.objectweb.asm.Type {
        return this.asmType
    }
}
