package com.galvito.core.filter

import kotlinx.serialization.Serializable

/** Identity of the media a filter document was made for; nothing in it is required. */
@Serializable
class MediaIdentityJson
