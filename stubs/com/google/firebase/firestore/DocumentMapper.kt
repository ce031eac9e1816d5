// Stand-in for Firestore's toObject mapping: stored document maps onto the app's model classes.
package com.google.firebase.firestore

import com.google.firebase.Timestamp
import java.lang.reflect.Field
import java.lang.reflect.GenericArrayType
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.TypeVariable
import java.lang.reflect.WildcardType
import java.util.Date

/**
 * Builds a model object from document data: no-arg constructor, then each entry goes to the field
 * of the same name (declared in the class or a superclass, any visibility, Kotlin backing fields
 * included) or else to a public setter `setName`. Values are converted to the field's type;
 * entries with no matching field or setter are ignored.
 */
internal object DocumentMapper {

    fun <T> toObject(data: Map<String, Any?>, cls: Class<T>): T {
        if (Map::class.java.isAssignableFrom(cls) || cls == Any::class.java) return cls.cast(convert(data, cls, cls.name))
        val ctor = try {
            cls.getDeclaredConstructor()
        } catch (e: NoSuchMethodException) {
            throw RuntimeException("Could not deserialize object. Class ${cls.name} does not define a no-argument constructor.")
        }
        ctor.isAccessible = true
        val obj = ctor.newInstance()
        for ((key, value) in data) assign(obj as Any, key, value)
        return obj
    }

    private fun assign(obj: Any, key: String, value: Any?) {
        // Fields and setters are found by name alone, and @PropertyName and @Exclude are not read,
        // unlike Firestore, which renames or skips properties marked with them.
        val field = findField(obj.javaClass, key)
        if (field != null) {
            val converted = convert(value, field.genericType, key)
            if (converted == null && field.type.isPrimitive) return
            field.isAccessible = true
            field.set(obj, converted)
            return
        }
        val setter = findSetter(obj.javaClass, key) ?: return
        val converted = convert(value, setter.genericParameterTypes[0], key)
        if (converted == null && setter.parameterTypes[0].isPrimitive) return
        setter.invoke(obj, converted)
    }

    private fun findField(cls: Class<*>, name: String): Field? {
        var c: Class<*>? = cls
        while (c != null && c != Any::class.java) {
            c.declaredFields.firstOrNull { it.name == name && !Modifier.isStatic(it.modifiers) }?.let { return it }
            c = c.superclass
        }
        return null
    }

    private fun findSetter(cls: Class<*>, name: String): Method? {
        val setterName = "set" + name.replaceFirstChar { it.uppercaseChar() }
        return cls.methods.firstOrNull { it.name == setterName && it.parameterCount == 1 && !Modifier.isStatic(it.modifiers) }
    }

    /** Converts a stored value to [type]; throws when they cannot match. */
    @Suppress("UNCHECKED_CAST")
    private fun convert(value: Any?, type: Type, name: String): Any? {
        if (value == null) return null
        val raw = rawClass(type)
        fun fail(): Nothing = throw RuntimeException(
            "Could not deserialize field '$name': cannot convert a ${value.javaClass.name} to ${type.typeName}"
        )
        fun number(): Number = value as? Number ?: fail()
        return when (raw) {
            Any::class.java -> value
            String::class.java -> value as? String ?: fail()
            // toInt() and the other narrowing calls wrap without an error, so a stored Long of
            // 4294967301 becomes 5 here, where Firestore throws for a value outside the 32-bit
            // range.
            Int::class.javaPrimitiveType, Int::class.javaObjectType -> number().toInt()
            Long::class.javaPrimitiveType, Long::class.javaObjectType -> number().toLong()
            Double::class.javaPrimitiveType, Double::class.javaObjectType -> number().toDouble()
            Float::class.javaPrimitiveType, Float::class.javaObjectType -> number().toFloat()
            Short::class.javaPrimitiveType, Short::class.javaObjectType -> number().toShort()
            Byte::class.javaPrimitiveType, Byte::class.javaObjectType -> number().toByte()
            Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> value as? Boolean ?: fail()
            Date::class.java -> when (value) {
                is Timestamp -> value.toDate()
                is Date -> value
                else -> fail()
            }
            Timestamp::class.java -> when (value) {
                is Timestamp -> value
                is Date -> Timestamp(value)
                else -> fail()
            }
            else -> when {
                Map::class.java.isAssignableFrom(raw) -> {
                    val map = value as? Map<*, *> ?: fail()
                    val out = newInstance(raw, LinkedHashMap::class.java) as MutableMap<Any?, Any?>
                    val valueType = typeArgument(type, 1)
                    for ((k, v) in map) out[k.toString()] = convert(v, valueType, "$name.$k")
                    out
                }
                // Any Collection type is filled here, Sets included, unlike Firestore, which
                // accepts only Lists and rejects other Collection types.
                Collection::class.java.isAssignableFrom(raw) -> {
                    val list = value as? List<*> ?: fail()
                    val fallback = if (Set::class.java.isAssignableFrom(raw)) LinkedHashSet::class.java else ArrayList::class.java
                    val out = newInstance(raw, fallback) as MutableCollection<Any?>
                    val elementType = typeArgument(type, 0)
                    list.forEachIndexed { i, v -> out.add(convert(v, elementType, "$name[$i]")) }
                    out
                }
                raw.isEnum -> {
                    val constant = value as? String ?: fail()
                    raw.enumConstants.firstOrNull { (it as Enum<*>).name == constant } ?: fail()
                }
                raw.isInstance(value) -> value
                value is Map<*, *> -> toObject(value as Map<String, Any?>, raw)
                else -> fail()
            }
        }
    }

    /** An instance of [raw] if it can be built, else of [fallback] (which must fit [raw]'s interfaces). */
    private fun newInstance(raw: Class<*>, fallback: Class<*>): Any =
        if (raw.isInterface || Modifier.isAbstract(raw.modifiers) || raw.isAssignableFrom(fallback)) {
            fallback.getDeclaredConstructor().newInstance()
        } else {
            raw.getDeclaredConstructor().newInstance()
        }

    private fun typeArgument(type: Type, index: Int): Type =
        (type as? ParameterizedType)?.actualTypeArguments?.getOrNull(index) ?: Any::class.java

    private fun rawClass(type: Type): Class<*> = when (type) {
        is Class<*> -> type
        is ParameterizedType -> rawClass(type.rawType)
        is WildcardType -> rawClass(type.upperBounds.firstOrNull() ?: Any::class.java)
        is TypeVariable<*> -> rawClass(type.bounds.firstOrNull() ?: Any::class.java)
        is GenericArrayType -> Any::class.java
        else -> Any::class.java
    }
}
