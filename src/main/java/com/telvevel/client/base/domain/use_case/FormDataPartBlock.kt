/*
 * Wraps a FormBuilder receiver lambda as a plain function object that runs that lambda on
 * whichever builder it is given.
 */
package com.telvevel.client.base.domain.use_case

import io.ktor.client.request.forms.FormBuilder

class FormDataPartBlock(
    private val formBlock: FormBuilder.() -> Unit,
) : (FormBuilder) -> Unit {
    override fun invoke(formData: FormBuilder) {
        formData.formBlock()
    }
}
