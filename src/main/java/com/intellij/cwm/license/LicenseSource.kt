package com.intellij.cwm.license

import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/** The licence state that the plug-in holds itself. */
object LicenseSource {
  /** The product codes that the plug-in's descriptor declares with `product-descriptor`, read once. */
  private val productCodes: List<String> by lazy {
    val descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder()
      .parse(LicenseSource::class.java.getResourceAsStream("/META-INF/plugin.xml"))
    val products = descriptor.getElementsByTagName("product-descriptor")
    (0 until products.length).map { (products.item(it) as Element).getAttribute("code") }
  }

  fun getEntries(): List<String> = productCodes

  /** The plug-in keeps no licence key of its own: licences come through the IDE's licensing facade. */
  fun getLicenseKey(): String? = null
}
