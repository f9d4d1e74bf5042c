package com.elvevia.app.inbox

// Default content type for list items: none.
object InboxItemsDefaultContentType : (Any?) -> Any? {
                                /**
                                 * Returns null for every item, so all items share one content
                                 * type.
                                 */
                                override fun invoke(item: Any?): Any? = null
                            }
