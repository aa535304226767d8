/*
 * Turns any value into a deterministic string, recursing through collections, arrays and reflected
 * fields.
 */
package fr.jaldeza.app

import java.lang.reflect.Array
import java.lang.reflect.Modifier
import org.json.JSONObject

/**
 * Canonical text form of a value: maps, sets and object fields are sorted so the
 * result does not depend on iteration or declaration order.
 */
fun canonicalReportValue(value: Any?): String =
    when (value) {
        // Strings and enums are JSON-quoted; enums also carry their class name.
        null -> "null"
        is String -> JSONObject.quote(value)
        is Number, is Boolean -> value.toString()
        is Enum<*> -> JSONObject.quote("${value.javaClass.name}:${value.name}")
        is Map<*, *> -> value.entries
            .map { entry -> canonicalReportValue(entry.key) to canonicalReportValue(entry.value) }
            .sortedBy { it.first }
            .joinToString(prefix = "{", postfix = "}") { "${it.first}:${it.second}" }
        is Set<*> -> value.map(::canonicalReportValue).sorted()
            .joinToString(prefix = "set[", postfix = "]")
        is Iterable<*> -> value.joinToString(prefix = "[", postfix = "]", transform = ::canonicalReportValue)
        else -> if (value.javaClass.isArray) {
            (0 until Array.getLength(value)).joinToString(prefix = "[", postfix = "]") {
                // Reflective access covers primitive arrays as well as object arrays.
                canonicalReportValue(Array.get(value, it))
            }
        } else {
            // Objects are rendered as their class name plus their non-static, non-synthetic
            // fields, each rendered recursively.
            value.javaClass.declaredFields
                .filterNot { Modifier.isStatic(it.modifiers) || it.isSynthetic }
                .sortedBy { it.name }
                .joinToString(prefix = value.javaClass.name + "{", postfix = "}") { field ->
                    field.isAccessible = true
                    JSONObject.quote(field.name) + ":" + canonicalReportValue(field.get(value))
                }
        }
    }
