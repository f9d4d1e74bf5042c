package com.elvevia.app.inbox

// Default content type for list items: none.
object InboxItemsDefaultKey : (Any?) -> Void? {
                                /**
                                 * Returns null for every item, so all items share one content
                                 * type.
                                 */
                                override fun invoke(item: Any?): Void? = null
                            }
