package com.evtetec.datg.novacorps.auth.util

import com.evtetec.datg.groot.InstrumentationCode.Component
import com.evtetec.datg.groot.InstrumentationCode.Element
import com.evtetec.datg.groot.InstrumentationCode.ErrorCode
import com.evtetec.datg.groot.Oops
import com.evtetec.datg.nebula.config.Guardians
import com.evtetec.datg.novacorps.auth.RatingScheme
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

/**
 * Utility class used with Adobe Auth.
 */
object AuthUtil {

    const val SEASON_STACKING_HEADER = "DATG-MVPD"

    /**
     * Generate the RSS feed used when logging into an MVPD by Adobe.
     *
     * @param resourceId - Usually the network or service name
     * @param mediaId - Media identifier
     * @param mediaTitle - Title of the media
     * @param scheme - Rating Scheme
     * @param rating - The Rating like "TVG" or 'TV_14"
     */
    @JvmStatic
    @Throws(UnsupportedEncodingException::class)
    fun generateResource(resourceId: String, mediaId: String, mediaTitle: String, scheme: RatingScheme, rating: String): String {

        // Only mediaTitle is escaped, first for XML and then URL-encoded. For example, "Tom &
        // Jerry" becomes "Tom%20%26amp%3B%20Jerry". The other values are inserted as given.
        return "<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><title>" + resourceId +
                "</title><item><title>" + encode(encodeXML(mediaTitle)) + "</title><guid>" + mediaId +
                "</guid><media:rating scheme=\"urn:" + scheme + "\">" + rating + "</media:rating></item></channel></rss>"
    }

    @Throws(UnsupportedEncodingException::class)
    fun encode(param: String): String {
        // URLEncoder turns spaces into "+", which is swapped for "%20" here. A literal "+" is
        // already encoded as "%2B", so the swap doesn't touch it.
        return URLEncoder.encode(param, "UTF-8").replace("+", "%20")
    }

    fun encodeXML(param: String): String {
        // "&" must be replaced first, or the "&" of the entities added later would be escaped
        // again.
        return param.replace("&", "&amp;")
                .replace("'", "&apos;")
                .replace("\"", "&quot;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
    }

    @Throws(Oops::class)
    fun getRequestorId(): String {
        // Throws Oops when either the auth config or its requestorId is null.
        Guardians.auth?.requestorId?.let {
            return it
        }
        throw Oops("Requestor Id is null on config.",
                IllegalStateException(),
                Component.NOVA_CORPS_AUTH,
                Element.CONFIG_INITIALIZATION,
                ErrorCode.DEFAULT)
    }

}
