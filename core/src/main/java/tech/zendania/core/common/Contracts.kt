package tech.zendania.core.common

/** What a screen asks its view model to do. */
interface Action

/** What an action's work produced; folded into the state and mapped to an effect. */
interface Result

/** A one-off event for the screen, such as a navigation. */
interface Effect

/** The state a screen draws; it lives as long as its view model. */
interface InfiniteState
