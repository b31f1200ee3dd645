/*
 * Adds form fields as a query: /scan with q=CODE 1 gives /scan?q=CODE+1, and & is used instead
 * when a ? is already there.
 */
package nl.brileto.designtest.link

import nl.brileto.designtest.support.FormData

class Link(val url: String) {
    private var formData = FormData()

    fun setParameters(formData: FormData) { this.formData = formData }

    fun requestUrl() = formData.query().let { if (it.isEmpty()) url else url + (if ('?' in url) '&' else '?') + it }
}
