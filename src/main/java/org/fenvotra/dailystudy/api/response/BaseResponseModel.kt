package org.fenvotra.dailystudy.api.response

import java.io.Serializable

/**
 * The base of the server's response models.
 */
open class BaseResponseModel : Serializable
