package com.galvito.player

/** Actions a remote key press can map to in the player. */
enum class PlayerAction {
  /**
   * Reordering changes ordinal values, which anything stored or compared by ordinal relies on.
   */
  TOGGLE_PLAY,
  SEEK_BACK,
  SEEK_FORWARD,
  OPEN_MENU,
  MENU_UP,
  MENU_DOWN,
  MENU_SELECT,
  SHOW_CONTROLS,
  STOP_SCREEN_UP,
  STOP_SCREEN_DOWN,
  STOP_SCREEN_SELECT,
  NEXT_EPISODE,
  CARD_UP,
  CARD_DOWN,
  CARD_SELECT,
  CARD_CANCEL,
  CARD_LEFT,
  CARD_RIGHT,
  TOGGLE_CONTROLS,
  TOGGLE_PLAY_AND_CONTROLS
}
