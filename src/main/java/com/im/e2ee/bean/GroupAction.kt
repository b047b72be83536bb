/*
 * Names three group actions, QUIT, DISMISS and KICKOFF, in declaration order.
 */
package com.im.e2ee.bean

enum class GroupAction {
    QUIT,
    DISMISS,
    KICKOFF
}
