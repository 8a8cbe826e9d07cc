// Stand-in for TabooLib (common): the life cycle stages the bootstrap runs, in order.
package me.dallelin.capybara.taboolib.common

enum class LifeCycle { CONST, INIT, LOAD, ENABLE, ACTIVE, DISABLE }
