package at.orf.android.service.media

import android.content.Context
import androidx.annotation.XmlRes
import org.xmlpull.v1.XmlPullParser

/**
 * Reads the packages, besides this app, that the given XML allows to browse the service.
 */
class PackageValidator(context: Context, @XmlRes xmlResId: Int) {
    val allowedPackages: Set<String> = mutableSetOf<String>().apply {
        val parser = context.resources.getXml(xmlResId)
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.START_TAG) {
                parser.getAttributeValue(null, "package")?.let { add(it) }
            }
        }
        parser.close()
    }
}
