package com.syvalio.discovery.utils

import android.net.Uri

/**
 * Parsed form of a mailto: URI with its recipients, subject and body.
 */

data class MailToObject private constructor(val subject: String,
                        val body: String,
                        val toEmails: ArrayList<String>,
                        val ccEmails: ArrayList<String>,
                        val bccEmails: ArrayList<String>) {

    companion object {
        //these are the keys
        val toKey = "to"
        val ccKey = "cc"
        val bodyKey = "body"
        val subjectKey = "subject"
        val bccKey = "bcc"
        val mailtoScheme = "mailto:"

        //parse string by hand
        @JvmStatic
        fun parse(url: String) : MailToObject {
            // The prefix is cut by length without a check, so the input must start with "mailto:";
            // a shorter string throws.
            val uriString = url.substring(mailtoScheme.length)
            var subject = ""
            var body = ""
            val toEmails = ArrayList<String>()
            val ccEmails = ArrayList<String>()
            val bccEmails = ArrayList<String>()

            //find question mark index, if it exists to separate to field from params
            val questionMarkIndex =  uriString.indexOf("?")
            val toFieldString = if (questionMarkIndex >= 0) {
                //question mark was found, so take the part of the string before it
                uriString.substring(0, questionMarkIndex)
            } else {
                //no question mark, assume greedy and use to field as email
                //an invalid address list joined by & ends up whole in the to field
                uriString
            }

            //populate to field
            if (toFieldString.isNotEmpty()) {
                // The address part goes in as one undecoded entry; query values below are decoded.
                toEmails.add(toFieldString)
            }

            //if there is a question mark then there may be additional items
            if (questionMarkIndex >= 0) {
                //all parameters are checked for a key and if key exists and has legible value, we will set values
                //otherwise we will skip
                //get params
                val fullParams = uriString.substring(questionMarkIndex + 1)
                // Dropping trailing empties means a trailing & adds no empty parameter.
                val params = fullParams.split("&".toRegex()).dropLastWhile { it.isEmpty() }
                // iterate and collect to,cc,bcc,body,subject
                params.forEach { param ->
                    val splitParam = param.split("=".toRegex()).dropLastWhile { it.isEmpty() }
                    // Parameters with no value after '=' are skipped, and only the text between
                    // the first and second '=' becomes the value.
                    if (splitParam.size > 1) {
                        // Keys match case-insensitively; to, cc and bcc accumulate, subject and
                        // body keep the last occurrence, and unknown keys are ignored.
                        val key = splitParam[0].toLowerCase()
                        val value = Uri.decode(splitParam[1])
                        if (key == toKey) {
                            toEmails.add(value)
                        } else if (key == ccKey) {
                            ccEmails.add(value)
                        } else if (key == bccKey) {
                            bccEmails.add(value)
                        } else if (key == subjectKey) {
                            subject = value
                        } else if (key == bodyKey) {
                            body = value
                        }
                    }
                }
            }
            return MailToObject(subject, body, toEmails, ccEmails, bccEmails)
        }
    }

}
