package app.fenrilor.android

/**
 * Reserved tag keys namespaced with the `fenrilor.account.` prefix, used for
 * identity/account attributes.
 */
internal object AccountKeys {
    /**
     * Every reserved account key begins with this prefix, which keeps them apart from ordinary
     * tags.
     */
    const val PREFIX = "fenrilor.account."
    const val ID = PREFIX + "id"
    const val ROLE = PREFIX + "role"
    /**
     * Email is stored under its own reserved key, separate from id and role.
     */
    const val EMAIL = PREFIX + "email"
}
