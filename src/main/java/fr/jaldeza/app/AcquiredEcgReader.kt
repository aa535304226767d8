/*
 * Reads an HL7 annotated ECG XML stream into an AcquiredEcgSignal that holds one sample interval
 * and a summary of each lead. The bytes are size-capped and strictly decoded as UTF-8. The text is
 * then screened for DOCTYPE and ENTITY declarations and a tag count before it is parsed as a
 * namespace-aware DOM. The single rhythm series must hold exactly one time sequence and at least
 * one lead sequence. readLead reduces each lead to a sample count and a millivolt range. Any
 * broken rule throws through require, single or error rather than returning partial data.
 */
package fr.jaldeza.app

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.StringReader
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.StandardCharsets
import java.util.StringTokenizer
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler

@Throws(CharacterCodingException::class)
fun readAcquiredEcg(input: InputStream): AcquiredEcgSignal {
    val buffer = ByteArrayOutputStream()
    val chunk = ByteArray(DEFAULT_BUFFER_SIZE)
    while (true) {
        val read = input.read(chunk)
        if (read < 0) break
        // The running total must stay within MAX_XML_BYTES (2 MiB), so a 2,097,153-byte input
        // fails here before any parsing.
        require(read > 0 && buffer.size() + read <= MAX_XML_BYTES)
        buffer.write(chunk, 0, read)
    }
    val decoder = StandardCharsets.UTF_8.newDecoder()
    // newDecoder reports malformed bytes as CharacterCodingException instead of replacing them,
    // and a leading byte-order mark is dropped.
    val text = decoder.decode(ByteBuffer.wrap(buffer.toByteArray())).toString().removePrefix("\uFEFF")
    // Text is rejected if it contains any DOCTYPE or ENTITY declaration, so the parser never sees
    // a declaration, and the count of '<' caps markup at 5,000 tags.
    require(!text.contains("<!DOCTYPE", ignoreCase = true) && !text.contains("<!ENTITY", ignoreCase = true))
    require(text.count { it == '<' } in 1..5_000)

    val factory = DocumentBuilderFactory.newInstance().apply {
        isNamespaceAware = true
        isValidating = false
        isExpandEntityReferences = false
    }
    val builder = factory.newDocumentBuilder().apply {
        // Any external entity lookup fails instead of being resolved.
        setEntityResolver { _, _ -> throw SAXException("External content disabled") }
        setErrorHandler(DefaultHandler())
    }
    val root = builder.parse(InputSource(StringReader(text))).documentElement
    require(root.localName == "AnnotatedECG" && root.namespaceURI == HL7)
    // single() demands exactly one matching series, so an input with none or with two throws.
    val series = root.components("series").single()
    val seriesCode = series.required("code")
    require(seriesCode.getAttribute("code") == "RHYTHM" &&
        seriesCode.getAttribute("codeSystem") == ACT_CODE)

    val sequences = series.components("sequenceSet").single().components("sequence")
    // The bounds allow one time sequence plus up to twelve distinct leads.
    require(sequences.size in 2..13)
    var timeStep: Double? = null
    val leads = mutableListOf<AcquiredEcgLead>()
    for (sequence in sequences) {
        val code = sequence.required("code")
        val name = code.getAttribute("code")
        val value = sequence.required("value")
        if (name == "TIME_ABSOLUTE" || name == "TIME_RELATIVE") {
            // Only one time sequence is accepted, because a second one finds timeStep already set.
            require(timeStep == null && code.getAttribute("codeSystem") == ACT_CODE)
            val expectedType = if (name == "TIME_ABSOLUTE") "GLIST_TS" else "GLIST_PQ"
            require(value.getAttributeNS(XSI, "type") == expectedType)
            val increment = value.required("increment")
            // For example, increment 2 with unit ms gives 0.002 s. The step must be positive, and
            // its reciprocal, the sampling rate, must be finite.
            timeStep = when (increment.getAttribute("unit")) {
                "s" -> increment.finiteValue()
                "ms" -> increment.finiteValue() * 0.001
                else -> error("Unsupported time unit")
            }.also { require(it > 0.0 && (1.0 / it).isFinite()) }
        } else {
            require(code.getAttribute("codeSystem") == LEAD_CODE &&
                name.startsWith("MDC_ECG_LEAD_"))
            val leadName = name.removePrefix("MDC_ECG_LEAD_")
            // A repeated lead name fails.
            require(leadName in LEAD_NAMES && leads.none { it.name == leadName })
            require(value.getAttributeNS(XSI, "type") == "SLIST_PQ")
            leads += value.readLead(leadName)
        }
    }
    val intervalSeconds = requireNotNull(timeStep)
    // Every lead must have the same sample count as the first.
    require(leads.isNotEmpty() && leads.all { it.samples == leads.first().samples })
    // The recording length, (samples − 1) × step, must not overflow.
    require((leads.first().samples - 1) * intervalSeconds < Double.POSITIVE_INFINITY)
    return AcquiredEcgSignal(intervalSeconds, leads)
}

/**
 * Keeps only direct child elements in the HL7 namespace and skips text and other nodes. A match
 * carrying nullFlavor fails the whole read.
 */
private fun Element.children(localName: String): List<Element> =
    buildList {
        for (i in 0 until childNodes.length) {
            val node = childNodes.item(i) as? Element ?: continue
            if (node.namespaceURI == HL7 && node.localName == localName) {
                require(!node.hasAttribute("nullFlavor"))
                add(node)
            }
        }
    }

/**
 * Looks one level down, inside each component wrapper.
 */
private fun Element.components(localName: String): List<Element> =
    children("component").flatMap { it.children(localName) }

private fun Element.required(localName: String): Element = children(localName).single()

private fun Element.finiteValue(): Double {
    val raw = getAttribute("value")
    // Non-numeric text throws, and NaN or infinite values are rejected.
    return raw.toDouble().also { require(it.isFinite()) }
}

private fun Element.millivolts(): Double {
    // For example, value 5 with unit uV gives 0.005 mV.
    val factor = when (getAttribute("unit")) {
        "mV" -> 1.0
        "V" -> 1_000.0
        "uV", "\u00b5V", "\u03bcV" -> 1.0 / 1_000.0
        else -> error("Unsupported amplitude unit")
    }
    return finiteValue() * factor.also {
        require((finiteValue() * factor).isFinite())
    }
}

/**
 * Splits the digits on whitespace into integers and keeps only the count and the extremes, each
 * mapped through origin + digit × scale. For example, origin 0, scale 0.005 and digits -200 400
 * give a range of -1.0 to 2.0 mV.
 */
private fun Element.readLead(name: String): AcquiredEcgLead {
    val origin = required("origin").millivolts()
    val scale = required("scale").millivolts()
    require(scale > 0.0)
    var minimum = Int.MAX_VALUE
    var maximum = Int.MIN_VALUE
    var count = 0
    val digits = required("digits")
    // The digits element may hold only text, not nested elements.
    for (i in 0 until digits.childNodes.length) require(digits.childNodes.item(i) !is Element)
    val values = StringTokenizer(digits.textContent)
    while (values.hasMoreTokens()) {
        count += 1
        // A lead may hold at most 100,000 samples.
        require(count <= 100_000)
        val value = values.nextToken().toInt()
        minimum = minOf(minimum, value)
        maximum = maxOf(maximum, value)
    }
    require(count >= 2)
    val minMv = origin + minimum * scale
    val maxMv = origin + maximum * scale
    require(minMv.isFinite() && maxMv.isFinite())
    return AcquiredEcgLead(name, count, minMv, maxMv)
}

private const val HL7 = "urn:hl7-org:v3"
private const val XSI = "http://www.w3.org/2001/XMLSchema-instance"
private const val ACT_CODE = "2.16.840.1.113883.5.4"
private const val LEAD_CODE = "2.16.840.1.113883.6.24"
private const val MAX_XML_BYTES = 2 * 1024 * 1024
private val LEAD_NAMES = setOf("I", "II", "III", "AVR", "AVL", "AVF", "V1", "V2", "V3", "V4", "V5", "V6")
