/*
 * Wraps an ASM owner type, method name and method type in a value object that can be built from
 * spec protos, ASM handles or raw parts, and turned back into a MethodRef. Parameter types and
 * their local-variable slots are computed lazily on first request and cached under the object's
 * lock. The slot table is derived from the type table. For instance methods the receiver counts as
 * parameter 0, so indices and slots match the JVM locals array at method entry.
 */
package com.solratra.gradle.instrumentor.util

import com.solratra.gradle.build.InstrumentationSpecProtos.InstructionInjectionSpec
import com.solratra.gradle.build.InstrumentationSpecProtos.MethodRef
import java.util.Objects
import org.objectweb.asm.Handle
import org.objectweb.asm.Opcodes

/**
 * A method or function, identified by its owner, name, descriptor, and whether it's static.
 * 可以由 owner、name、descriptor与 isStatic 来认证的一个函数/方法
 *
 *
 * The methods of this class do not perform validity checks.
 */
class Method private constructor(
    private val ownerAsAsmType: org.objectweb.asm.Type,
    val name: String,
    private val methodAsmType: org.objectweb.asm.Type,
    /** Whether this method is a static method or not.
     * 是否为一个静态方法
     */
    internal val isStatic: Boolean = false) {

    /**
     * Maps each entry of parameterTypes to its starting local slot; it stays null until
     * populateParamToLocalsSlot fills it.
     */
    private var paramToLocalsSlot: IntArray? = null

    /**
     * Null until the first populateParameterTypes call; afterwards it holds the receiver (for
     * instance methods) followed by the declared argument types.
     */
    private var parameterTypesCache: Array<Type?>? = null

    /**
     * Annotation types collected through addAnnotation; they are not used by equals, hashCode,
     * toMethodRef or the copy returned by withOwner.
     */
    private val annotations: MutableList<Type> = mutableListOf()

    // 返回一个替换了 owner 的新对象
    fun withOwner(newOwner: Type): Method {
        // Keeps name, descriptor and static flag; the new object starts with empty caches and no
        // annotations.
        return Method(newOwner.asAsmType(), name, methodAsmType, isStatic)
    }

//    能一步从汇编类生成我们类符合 java 习惯的写法
    val owner: Type
        get() = Type.from(ownerAsAsmType)

    val descriptor: String
        get() = methodAsmType.descriptor

    //    返回第 i 个参数的类型（非静态方法时第 0 个为 this）
    fun getTypeForParameter(i: Int): Type? {
        populateParameterTypes()
        // Index 0 is the receiver for instance methods, so declared argument k sits at k+1; an
        // index outside the array throws.
        return parameterTypesCache!![i]
    }

    /**
     * Returns the slot in the locals array where the `i` -th parameter can be found.
     */
    fun getLocalsSlotForParameter(i: Int): Int {
        populateParamToLocalsSlot()
        // Slots differ from indices once a long or double appears, since each of those takes two
        // slots.
        return paramToLocalsSlot!![i]
    }

//    更新参数的索引
    private fun populateParamToLocalsSlot() {
        // Locking on this makes the check-then-fill run once even when several threads ask at the
        // same time.
        synchronized(this) {
            if (paramToLocalsSlot == null) {
                val types = parameterTypes
                val paramToLocalsSlot = IntArray(types.size)
                var slot = 0
                for (i in types.indices) {
                    paramToLocalsSlot[i] = slot
                    // For an instance method (JI)V the types are owner, long, int with sizes 1, 2,
                    // 1, so the slots come out as 0, 1, 3.
                    slot += types[i]!!.getSize()
                }
                this.paramToLocalsSlot = paramToLocalsSlot
            }
        }
    }

//    这里解构 并且添加自省引用 this
    private fun populateParameterTypes() {
        synchronized(this) {
            if (parameterTypesCache == null) {
                val asmTypes = methodAsmType.argumentTypes
                // One extra entry reserves room for the receiver when the method is not static.
                val numParams = asmTypes.size + (if (isStatic) 0 else 1)
                val parameterTypes = arrayOfNulls<Type>(numParams)
                var nextParam = 0

                if (!isStatic) {
                    // 如果不是静态，就把被调用类对应的ASM对象解释化，然后以class构造赋值给parameterTypesCache[0]
                    parameterTypes[nextParam++] = Type.from(ownerAsAsmType)
                }

//                接下来顺序添加真正的参数列表
                for (asmType in asmTypes) {
                    parameterTypes[nextParam++] = Type.from(asmType)
                }
                // Assigned only after every entry is filled, so the null check above remains the
                // signal for whether work is left.
                parameterTypesCache = parameterTypes
            }
        }
    }

    /**
     * Triggers the lazy fill, then returns the cached array itself, so every caller shares that
     * same array.
     */
    val parameterTypes: Array<Type?> get() {
        populateParameterTypes()
        return parameterTypesCache!!
    }

    fun addAnnotation(type: Type) {
        annotations.add(type)
    }

    override fun toString(): String {
        // The owner is printed as a descriptor, e.g. static Lcom/x/A;.f(I)V for a static method f
        // taking an int.
        return "${(if (isStatic) "static " else "")}${owner.descriptor}.${name}$descriptor"
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }

        if (this === other) {
            return true
        }

        if (other::class.java != Method::class.java) {
            return false
        }

        val that = other as Method
        // isStatic and annotations are left out, so two Methods that differ only in those compare
        // equal; hashCode hashes the same three fields to stay consistent.
        return ownerAsAsmType == that.ownerAsAsmType &&
                name == that.name &&
                methodAsmType == that.methodAsmType
    }

    override fun hashCode(): Int {
        return Objects.hash(
            ownerAsAsmType,
            name,
            methodAsmType
        )
    }

//    把一个方法对象变成一个MethodRef
    fun toMethodRef(includeAnnotations: Boolean = false): MethodRef {
        // Return and parameter types are written as descriptors taken from the ASM method type,
        // and no receiver entry is added for instance methods.
        return MethodRef.newBuilder()
            .setReturnType(methodAsmType.returnType.descriptor)
            .addAllParameterTypes(methodAsmType.argumentTypes.map { it.descriptor })
            .setClassName(owner.descriptor)
            .setName(name)
            .build()
    }

    companion object {
        /**
         * Builds a non-static Method; descriptor must be a method descriptor such as (I)V.
         */
        fun fromParts(owner: Type, name: String, descriptor: String?): Method {
            return Method(
                owner.asAsmType(),
                name,
                org.objectweb.asm.Type.getMethodType(descriptor)
            )
        }

        fun fromParts(owner: Type, name: String, descriptor: String?, isStatic: Boolean): Method {
            return Method(
                owner.asAsmType(),
                name,
                org.objectweb.asm.Type.getMethodType(descriptor),
                isStatic
            )
        }

        /**
         * Rebuilds the method type from the separate return and parameter descriptors; the result
         * is non-static, since no static flag is read from the ref.
         */
        fun from(methodRef: MethodRef): Method {
            val returnType = org.objectweb.asm.Type.getType(methodRef.returnType)
            val argumentTypes = methodRef.parameterTypesList.map { org.objectweb.asm.Type.getType(it) }

            return Method(
                org.objectweb.asm.Type.getType(methodRef.className),
                methodRef.name,
                org.objectweb.asm.Type.getMethodType(returnType, *argumentTypes.toTypedArray())
            )
        }

        // 根据 target 的种类取出对应的 MethodRef
        fun from(targetSpec: InstructionInjectionSpec.TargetSpec): Method {
            // All three target kinds yield a MethodRef and are converted the same way; an unset or
            // any other kind throws.
            val methodRef = when (targetSpec.kindCase) {
                InstructionInjectionSpec.TargetSpec.KindCase.IMPLEMENTATIONS -> targetSpec.implementations
                InstructionInjectionSpec.TargetSpec.KindCase.OVERRIDES -> targetSpec.overrides
                InstructionInjectionSpec.TargetSpec.KindCase.METHOD -> targetSpec.method
                else -> throw IllegalStateException(
                    "Unknown instrumentation target kind: ${targetSpec.kindCase}."
                )
            }

            return from(methodRef)
        }

        fun from(handle: Handle): Method {
            // Static is inferred from the handle tag: the static field-get, field-put and invoke
            // kinds count as static, every other tag as instance. The owner is read as an internal
            // name.
            val isStatic = handle.tag in intArrayOf(Opcodes.H_GETSTATIC, Opcodes.H_PUTSTATIC, Opcodes.H_INVOKESTATIC)
            return Method(
                org.objectweb.asm.Type.getObjectType(handle.owner),
                handle.name,
                org.objectweb.asm.Type.getMethodType(handle.desc),
                isStatic
            )
        }
    }
}
