import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Drives the game state machine. Think() advances m_iCurState from m_iNextState once per frame.
 * Render() for the same state then frees that state's resources when m_iNextState differs, so
 * Think must run before Render each frame.
 */
public class Logic implements IActor
{
		//---------------------------------------------------------------------------------------------------------------------------
		// MEMBERS
		//---------------------------------------------------------------------------------------------------------------------------
		boolean						m_bMakeBomb;
		static int					s_iBlinkDelay;
		private boolean				m_bPause			= false;
		private int					m_iCurState;
		private int					m_iInnerState;
		private int					m_iPrevState;
		private int					m_iNextState;
		private int					m_iBlinkState		= 0;
		private int					m_iCurBlinkDelay;
		private Level				m_objLevel			= new Level();
		int							m_iCurLevel;
		//
		private PlayerShip			m_shipPlayer;
		//
		private Menu				m_menu;
		private Bitmap				m_bmpSplash;
		private Sprite				m_sprInGameText;
		private Sprite				m_sprStageNumbers;
		private Sprite				m_sprBitmapFont;
		private Sprite				m_sprFilter;
		private Sprite				m_sprPauseMenu;
		//
		private long				m_lElapsedTime;
		//
		private Bitmap				m_bmpExplosion;
		//
		private Enemy[][]			m_enemyArray		= new Enemy[GameConst.LAYER_TOTAL][GameConst.s_iMaxEnemy];
		private int[]				m_iNbEnemy			= new int[GameConst.LAYER_TOTAL];
		//
		private static final int	s_iMaxSprite		= 20;
		private Sprite[]			m_sprArray			= new Sprite[s_iMaxSprite];
		private int					m_iNbSprite;
		private boolean				m_bBossDead;
		//
		private static String		s_strLevelRecordName= "LevelData";	
		//
		private int					m_iCurPauseMenu		= 0;
		private int					m_iPauseMenuOptionCount = 2;
		
		/**
		 * Maps a level index to stage-number frames {first digit, second frame or -1 for none}.
		 * Valid level indices are 0..11. For example, level 5 gives {2, 1}, which draws frames 2
		 * and 8.
		 */
		final static int[][]		s_iLevelToStage = {{0, 0}, {0, 1}, {0, 2},
													   {1, -1},
													   {2, 0}, {2, 1}, {2, 2},
													   {3, 0},
													   {4, 0}, {4, 1}, {4, 2},
													   {4, 0}};
		
		//---------------------------------------------------------------------------------------------------------------------------
		// FUNCTIONS
		//---------------------------------------------------------------------------------------------------------------------------
		public Logic()
		{
				// register this instance globally so that other classes can reach it without passing a reference around
				GameVars.s_logic = this;
		}

		public final Sprite getBitmapFont()
		{
				return m_sprBitmapFont;
		}

		public final int getCurrentLevel()
		{
				return m_iCurLevel;
		}

		/**
		 * Adds the enemy to its layer, then adds its children recursively, each into its own
		 * m_iLayer. Layers run 0..6; a layer above 6 throws. If the parent's layer is full, the
		 * parent and all its children are dropped with only a log line.
		 */
		public final void addEnemy(Enemy p_enemy)
		{
				// add this enemy into the array of its layer
				int iLayer = p_enemy.m_iLayer;
				
				if (iLayer < 0)
				{
						System.out.println("SiberianLogic::addEnemy iLayer < 0");
						return;
				}
				else
				{
						if (m_iNbEnemy[iLayer] >= GameConst.s_iMaxEnemy)
						{
								System.out.println("SiberianLogic::addEnemy enemy layer " + iLayer + " full!!!");
						}
						else
						{
								// The count doubles as the next free slot, so slots 0..count-1 are
								// always the live enemies.
								m_enemyArray[iLayer][m_iNbEnemy[iLayer]++] = p_enemy;
								
								// we may have some childs
								int iNbChilds = p_enemy.m_iNbChilds;
							
								if (iNbChilds > 0)
								{
										Enemy[] childs = p_enemy.m_enemyChilds;
										
										// add them to the arrays as well
										for (int iC = iNbChilds - 1; iC >= 0; --iC)
										{
												addEnemy(childs[iC]);
										}					
								}
						}
				}
		}

		/**
		 * When all 20 slots are taken, the sprite is not stored and is destroyed at once.
		 */
		public final void addSprite(Sprite p_sprite)
		{
				// add this sprite into our sprite array
				if (m_iNbSprite >= s_iMaxSprite)
				{
						System.out.println("SiberianLogic::addSprite sprite list full!!!");
						p_sprite.destroy();
				}
				else
				{
						m_sprArray[m_iNbSprite++] = p_sprite;
				}
		}

		/**
		 * Removes by swapping the last enemy into slot p_iNo. Callers walk each layer from the top
		 * index down, so the enemy moved in has already been processed this frame. Requires a
		 * count above zero and p_iNo below the count. If p_iNo is the last slot, the slot is
		 * simply cleared.
		 */
		public final void removeEnemy(int p_iNo, int p_iLayer)
		{
				// when removing an enemy, we want to decrease the array size by one
				// so, replace the removed enemy with the last enemy in our array
				m_iNbEnemy[p_iLayer]--;
				
				Enemy[] elem = m_enemyArray[p_iLayer];
				Enemy enemy = elem[p_iNo];
				enemy.Destroy();
				elem[p_iNo] = elem[m_iNbEnemy[p_iLayer]];
				elem[m_iNbEnemy[p_iLayer]] = null;
		}

		/**
		 * Uses the same swap-with-last rule as removeEnemy, so callers must iterate downward.
		 */
		public final void removeSprite(int p_iNo)
		{
				// when removing a sprite, we want to decrease the array size by one
				// so, replace the removed sprite with the last sprite in our array
				m_sprArray[p_iNo].destroy();
				m_sprArray[p_iNo] = m_sprArray[--m_iNbSprite];
				m_sprArray[m_iNbSprite] = null;		
		}

		/**
		 * Must run only once. The powerup ratios and the BPD table are rescaled in place, so a
		 * second call would multiply by 1000 again and shift by 16 again, overflowing.
		 */
		public final void Init()
		{
				// Pools and the cache are prepared before the first createBitmap/createSprite
				// below.
				Sprite.initPool();
				Bitmap.initPool();
				Enemy.initPool();
			
				GameVars.preCache();

				// bitmap font frames: 32 columns of 8 pixels, 3 rows of 12 pixels
				GameVars.s_iBitmapFontFrameDescriptor = new int[32*3][2];
				for (int y = 0; y < 3; ++y)
				{
						for (int x = 0; x < 32; ++x)
						{
								// Frame index is y*32 + x. For example, frame 40 is row 1, column
								// 8, at pixel (64, 12).
								GameVars.s_iBitmapFontFrameDescriptor[(y<<5)+x][0] = x * 8;
								GameVars.s_iBitmapFontFrameDescriptor[(y<<5)+x][1] = y * 12;
						}
				}


				// scale the powerup ratio LUT by 1000
				for (int iD = 0; iD < GameVars.s_iDifficultyLevels; ++iD)
				{
						for (int iPU = 0; iPU < GameVars.s_iPowerupRatio[iD].length; ++iPU)
						{
								GameVars.s_iPowerupRatio[iD][iPU] = GameVars.s_iPowerupRatio[iD][iPU] * 1000;
						}
				}
				
				// shift the BPD into fixed point
				for (int iL = 0; iL < GameVars.s_iBPD.length; ++iL)
				{
						for (int iH = 0; iH < GameVars.s_iBPD[iL].length; ++iH)
						{
								for (int iW = 0; iW < GameVars.s_iBPD[iL][iH].length; ++iW)
								{
										// Converts to 16.16 fixed point: 3 becomes 196608.
										GameVars.s_iBPD[iL][iH][iW] = GameVars.s_iBPD[iL][iH][iW] << 16;
								}
						}
				}

				
				m_bmpExplosion = Bitmap.createBitmap("explosion");
				
				//
				m_iCurState		= -1;
				// A current state of -1 with next state 0 makes the first Think() see a state
				// change and enter the splash screen.
				m_menu			= new Menu();
				m_iNextState	= GameConst.LOGIC_STATE_INTRO;

		        // sprite used to dim the screen while paused
		        m_sprFilter = Sprite.createSprite("filter", 1, 1);

				//
				m_iCurBlinkDelay	= 200;
				s_iBlinkDelay		= 200;
		}

		/**
		 * Always returns 0. The state the caller should care about is kept in m_iNextState.
		 */
		public final int Think(int p_iCurState)
		{
				// watch for state changes
				m_iPrevState = m_iCurState;
				// m_iPrevState != m_iCurState is true only on the first frame of a state; every
				// case uses it as its "on enter" test.
				m_iCurState = m_iNextState;
				
				// screen shake effect
				if (GameVars.s_bShakeOn && GameVars.s_iShakeDuration >= GameVars.s_iShakeCurDuration)
				{
						// The shake runs until the accumulated duration passes s_iShakeDuration.
						// The offsets are re-rolled every 50 ms.
						GameVars.s_iShakeCurTime -= GameVars.s_iFrameTick;
						GameVars.s_iShakeCurDuration += GameVars.s_iFrameTick;
						
						if (GameVars.s_iShakeCurTime < 0)
						{
								GameVars.s_iShakeCurTime = GameVars.s_iShakeDelay;
								// nextInt() can be negative, so the offset ranges from -5 to 5,
								// not 0 to 5.
								GameVars.s_iShakeOffsetX = GameVars.s_rndRandom.nextInt() % 6;
								GameVars.s_iShakeOffsetY = GameVars.s_rndRandom.nextInt() % 6;
						}
				}
				else
				{
						GameVars.s_iShakeOffsetX = 0;
						GameVars.s_iShakeOffsetY = 0;
				}
						
				// cheat pad handling
				if (GameVars.s_bKeyPress[Canvas.KEY_POUND] && !GameVars.s_bOldKeyPress[Canvas.KEY_POUND])
				{
						// All key tests here are edge-triggered: pressed this frame and not the
						// previous one.
						GameVars.s_bCheatPad = !GameVars.s_bCheatPad;
				}
				
				if (GameVars.s_bCheatPad)
				{
						// if pressing a key
						// - toggle FPS display
						// - toggle update time display
						// - toggle render time display
						if (GameVars.s_bKeyPress[Canvas.KEY_NUM1] && !GameVars.s_bOldKeyPress[Canvas.KEY_NUM1]) GameVars.s_bDrawFPS = !GameVars.s_bDrawFPS;
						if (GameVars.s_bKeyPress[Canvas.KEY_NUM2] && !GameVars.s_bOldKeyPress[Canvas.KEY_NUM2]) GameVars.s_bDrawUpdateTime = !GameVars.s_bDrawUpdateTime;
						if (GameVars.s_bKeyPress[Canvas.KEY_NUM3] && !GameVars.s_bOldKeyPress[Canvas.KEY_NUM3]) GameVars.s_bDrawRenderTime = !GameVars.s_bDrawRenderTime;
						
						// - FPS stabilization (FPS+/FPS-)
						if (GameVars.s_bKeyPress[Canvas.KEY_NUM4] && !GameVars.s_bOldKeyPress[Canvas.KEY_NUM4]) GameVars.s_iLimitFPS = (1000 / GameVars.s_iFrameTick) - 1;
						// The decrease key sets the limit to one below the current rate. With a 25
						// ms tick, 1000/25 - 1 = 39. A zero frame tick would divide by zero.
						if (GameVars.s_bKeyPress[Canvas.KEY_NUM5] && !GameVars.s_bOldKeyPress[Canvas.KEY_NUM5]) ++GameVars.s_iLimitFPS;
						
						// - toggle invincibility
						if (GameVars.s_bKeyPress[Canvas.KEY_NUM6] && !GameVars.s_bOldKeyPress[Canvas.KEY_NUM6]) GameVars.s_bInvincible = !GameVars.s_bInvincible;
						if (GameVars.s_bKeyPress[Canvas.KEY_NUM7] && !GameVars.s_bOldKeyPress[Canvas.KEY_NUM7])
						{
						}
								
						// - toggle bounding rect for friendlies
						if (GameVars.s_bKeyPress[Canvas.KEY_NUM8] && !GameVars.s_bOldKeyPress[Canvas.KEY_NUM8]) GameVars.s_bDrawCollisionRect = !GameVars.s_bDrawCollisionRect;
						
						// - enemies firing
						if (GameVars.s_bKeyPress[Canvas.KEY_NUM9] && !GameVars.s_bOldKeyPress[Canvas.KEY_NUM9]) { PlayerShip.s_bShipFire = !PlayerShip.s_bShipFire; }
				}

				
				//
				switch(m_iCurState)
				{
					case GameConst.LOGIC_STATE_INTRO:
					{
							// The entry frame only loads the bitmap. The one-second timer starts
							// on the following frame.
							if (m_iCurState != m_iPrevState)
							{
									// we just entered the state, load the splash screen
									m_bmpSplash = Bitmap.createBitmap("intro");
									m_iInnerState = 0;
									break;
							}
							
							if (m_iInnerState == 0)
							{
									m_lElapsedTime = 0L;
									++m_iInnerState;
							}
							
							// leave the splash screen after one second
							m_lElapsedTime += GameVars.s_iFrameTick;
							if (m_lElapsedTime > GameConst.s_iSplashDelay)
							{
									m_iNextState = GameConst.LOGIC_STATE_MENU;
							}
							
							break;
					}
					
					case GameConst.LOGIC_STATE_CHOOSEPLANE:
					{
							if (m_iCurState != m_iPrevState)
							{
									// we just entered the state, init it
									m_menu.setMenuType(GameConst.MENU_SELECT_PLANE);
							}
							
							// Any exit from this menu starts a fresh game: a new ship and level 0.
							// A continued game takes state 15 instead.
							m_iNextState = m_menu.Think(m_iCurState);
							
							// leaving the menu starts a new game with a fresh ship
							if (m_iCurState != m_iNextState)
							{
									if (m_shipPlayer != null)
									{
											m_shipPlayer.Destroy();
									}
									m_shipPlayer = new PlayerShip();
									m_shipPlayer.Init();
									GameVars.s_shipPlayer = m_shipPlayer;
									m_iCurLevel = 0;
							}
							
							break;
					}
					
					// Stage intro. The ship's Think() decides when play starts. m_sprInGameText
					// created here stays alive through state 3 and is freed when state 3 ends.
					case GameConst.LOGIC_STATE_GETREADY:
					{
							if (m_iCurState != m_iPrevState)
							{
									// we just entered the state, init it
									m_objLevel.LoadLevel(m_iCurLevel);
					
									// ship fire is disabled on levels 3 and 7
									if (m_iCurLevel == 3 || m_iCurLevel == 7)
									{
											PlayerShip.s_bShipFire = false;
									}
									else
									{
											PlayerShip.s_bShipFire = true;
									}
														
									// display stats in-game
									GameVars.s_bDrawStats = true;
									
									// load IngameText sprite
									m_sprInGameText = Sprite.createSprite("IngameFixedText", 1, 4);
									
									// Load Stage numbers
									m_sprStageNumbers = Sprite.createSprite("11x01_StageNumbers", 11, 1);
									
									// refresh the score
									GameVars.updateScore();
							}
							
							// text blinking
							m_iCurBlinkDelay -= GameVars.s_iFrameTick;
							// m_iBlinkState increments every s_iBlinkDelay ms. Render shows the
							// text on even values, so it is visible 200 ms, then hidden 200 ms.
							if (m_iCurBlinkDelay < 0)
							{
									m_iCurBlinkDelay = s_iBlinkDelay;
									++m_iBlinkState;
							}
							
							m_objLevel.Think(m_iCurState);
							m_iNextState = m_shipPlayer.Think(m_iCurState);
							
							break;
					}
					
					// In-game state. The update order is level, ship, sprites, powerups, ship
					// bullets, hazards, then layers 3..0. Moving bullets before the enemy pass
					// makes hits use this frame's bullet positions.
					case GameConst.LOGIC_STATE_PLAYING:
					{
							if (GameVars.s_bCheatPad == false)
							{
									// Pause can be toggled only while the cheat pad is off and the
									// ship is not lost. With the cheat pad on, the same key skips
									// levels instead.
									if (m_iInnerState == 0)
									{
											if (GameVars.s_bKeyPress[GameConst.KEY_NEXT] && !GameVars.s_bOldKeyPress[GameConst.KEY_NEXT])
											{
													if (m_bPause == false)
													{
															m_sprPauseMenu = Sprite.createSprite("MainMenu", 1, 16);
															m_bPause = true;
													}
													else
													{
															// cleanup
															switch (m_iCurPauseMenu)
															{
																	// Option 0 resumes and option 1 quits to the main
																	// menu; both reset the cursor.
																	case 0:
																	{
																			m_bPause = false;
																			m_iCurPauseMenu = 0;
																					
																			m_sprPauseMenu = GameVars.safeDestroySprite(m_sprPauseMenu);
																			break;
																	}

					
																	case 1:
																	{
																			m_bPause = false;
																			m_iCurPauseMenu = 0;
																			m_sprPauseMenu = GameVars.safeDestroySprite(m_sprPauseMenu);

																			m_iNextState = GameConst.LOGIC_STATE_MENU;
																			break;
																	}
															}
													}
											}
									}
							}
							
							// While paused, only the cursor moves. Returning here skips every
							// update below, including the state-entry reset.
							if (m_bPause == true)
							{
									if (GameVars.s_bKeyPress[Canvas.UP] && !GameVars.s_bOldKeyPress[Canvas.UP])
									{
											// Up and down wrap around the option list: 0 goes to
											// 1, and 1 goes to 0.
											if (--m_iCurPauseMenu < 0) { m_iCurPauseMenu = m_iPauseMenuOptionCount - 1; }
									}

									if (GameVars.s_bKeyPress[Canvas.DOWN] && !GameVars.s_bOldKeyPress[Canvas.DOWN])
									{
											if (++m_iCurPauseMenu >= m_iPauseMenuOptionCount) { m_iCurPauseMenu = 0; }
									}
									
									// we are pausing, disable game updates
									return 0;
							}
							
							if (m_iCurState != m_iPrevState)
							{
									// we just entered the state, init it
									m_iInnerState = 0;
									
									// reset the boss dead flag
									m_bBossDead = false;
							}
					
					//
					// UPDATE PHASE
					//
					
							// level update
							m_objLevel.Think(m_iCurState);
							
							// level logic update
							if (m_iInnerState == 0)
							{
									// Inner state 1 means the ship is lost. From then on, pickups
									// and collisions are ignored, and only the continue key is
									// read.
									if (m_shipPlayer.Think(m_iCurState) != m_iCurState)
									{
											// the ship is lost
											m_iInnerState = 1;
						
											// display the matching in-game text
											m_sprInGameText.setFrame(1);
											m_sprInGameText.setNormalPosition(GameVars.s_iHalfScreenX, GameVars.s_iHalfScreenY - 20);
									}
							}
							
							Sprite sprShip = m_shipPlayer.m_sprShip;
							
							// sprite update
							for (int iS = m_iNbSprite - 1; iS >= 0; --iS)
							{
									if (m_sprArray[iS].update())
									{
											removeSprite(iS);
									}
							}
							
							//
							// POWERUP
							//

							Enemy[] arrPowerups = m_enemyArray[GameConst.LAYER_POWERUPS];
							// Layer 5 holds powerups, layer 4 holds ship bullets, and layer 6
							// holds hazards. Layers 0..3 hold the enemies counted for level
							// completion.
							for (int iGS = m_iNbEnemy[GameConst.LAYER_POWERUPS] - 1; iGS >= 0; --iGS)
							{
									int iState = arrPowerups[iGS].Think(m_iCurState); // update needs to be done even if picked up, so that the sound can be hit

									// 1001 is the state an Enemy's Think() returns when it is
									// finished and must be removed.
									if (iState == GameConst.ENEMY_DEAD)
									{
											removeEnemy(iGS, GameConst.LAYER_POWERUPS);
									}
									else
									if (m_iInnerState == 0) // if ball is lost, it can't be picked
									{
											if (sprShip.isIntersect(arrPowerups[iGS].m_sprEnemy))
											{
													m_shipPlayer.applyPowerUp(arrPowerups[iGS]);
													removeEnemy(iGS, GameConst.LAYER_POWERUPS);
											}
									}
							}
							
							//
							// MOVE SHIP BULLETS
							//
							
							Enemy[] arrShipBullets = m_enemyArray[GameConst.LAYER_SHIPBULLET];
							for (int iSB = m_iNbEnemy[GameConst.LAYER_SHIPBULLET] - 1; iSB >= 0; --iSB)
							{
									if (arrShipBullets[iSB].Think(m_iCurState) == GameConst.ENEMY_DEAD)
									{
											removeEnemy(iSB, GameConst.LAYER_SHIPBULLET);
									}
							}
							
							//						
							// HAZARDS & ZERO FLYING BEHAVIOR (won't stop with another wave, won't take damage)
							//
							
							int iState;
							Enemy[] arrEnemies = m_enemyArray[GameConst.LAYER_ENEMYBULLET];
							for (int iGS = m_iNbEnemy[GameConst.LAYER_ENEMYBULLET] - 1; iGS >= 0; --iGS)
							{
									Enemy enemyZero = arrEnemies[iGS];
									
									iState = enemyZero.Think(m_iCurState);

									if (iState == GameConst.ENEMY_DEAD)
									{
											removeEnemy(iGS, GameConst.LAYER_ENEMYBULLET);
									}
									else
									if (m_iInnerState == 0) // if ball is lost, it can't be picked
									{
											if (sprShip.isIntersect(enemyZero.m_sprEnemy))
											{
													Sprite sprEnemy = enemyZero.m_sprEnemy;
													// m_iCX << 15 equals (m_iCX / 2) << 16, so this is
													// the sprite center in 16.16 coordinates. A width of
													// 24 adds 12 pixels.
													createSmokePuff(sprEnemy.m_iX + (sprEnemy.m_iCX << 15), sprEnemy.m_iY + (sprEnemy.m_iCY << 15));
													m_shipPlayer.applyDamage(enemyZero.m_iDamage);
													removeEnemy(iGS, GameConst.LAYER_ENEMYBULLET);
											}
									}
							}
												
							//
							// UPDATE & PICK UP (can stop another wave and take damage)
							//
							
							int iNbEnemy = 0;
							Enemy enemy;
							// Only these layers count toward iNbEnemy, so leftover bullets,
							// powerups and hazards never block the end of a level.
							for (int iLayerType = GameConst.LAYER_NUMBER - 1; iLayerType >= 0; --iLayerType)
							{
									arrEnemies = m_enemyArray[iLayerType];
									for (int iGS = m_iNbEnemy[iLayerType] - 1; iGS >= 0; --iGS)
									{
											enemy = arrEnemies[iGS];
											
											iState = enemy.Think(m_iCurState);

											if (iState == GameConst.ENEMY_DEAD)
											{
													removeEnemy(iGS, iLayerType);
											}
											else
											{
													++iNbEnemy;

													// if ball is lost, we can't collide with anymore
													if (m_iInnerState != 1)
													{
															Sprite sprEnemy;
															
															// we have an enemy
															if (enemy.m_iNbChilds == 0 && enemy.m_iDamage != GameConst.DAMAGE_NOCOLLISION)
															{
																	// Only enemies without children and with damage
																	// other than 5000 take bomb and bullet damage.
																	Enemy arrBullet[] = m_enemyArray[GameConst.LAYER_SHIPBULLET];

																	// a bomb damages every enemy
																	if (m_bMakeBomb)
																	{
																			sprEnemy = enemy.m_sprEnemy;
																			createSmokePuff(sprEnemy.m_iX + (sprEnemy.m_iCX << 15), sprEnemy.m_iY + (sprEnemy.m_iCY << 15));
																			// A bomb does 2 damage to every eligible enemy on
																			// the single frame m_bMakeBomb is set. A kill skips
																			// the bullet tests.
																			// The bomb is no bullet wave, so the wave that last hit the enemy
																			// must not shield it.
																			enemy.m_byPrevShipBulletWaveID = (byte)~enemy.m_byShipBulletWaveID;
																			if (enemy.applyDamage(2))
																			{
																					removeEnemy(iGS, iLayerType);
																					continue;
																			}
																	}

																	// The bullet is removed whether or not the hit
																	// kills. One bullet can only ever hit one enemy.
																	for (int iB = m_iNbEnemy[GameConst.LAYER_SHIPBULLET] - 1; iB >= 0; --iB)
																	{
																			Enemy bullet = arrBullet[iB];

																			sprEnemy = enemy.m_sprEnemy;

																			if (bullet.m_sprEnemy.isIntersect(sprEnemy))
																			{
																					// remember the id (to gather points and reduce interference on identical enemies formations)
																					enemy.m_byShipBulletWaveID = bullet.m_byShipBulletWaveID;
																					
																					// characteristics
																					if (enemy.applyDamage(bullet.m_iDamage))
																					{
																							// PRIORITY 1.: remove the bullet
																							removeEnemy(iB, GameConst.LAYER_SHIPBULLET);
																									
																							// PRIORITY 2.: remove the enemy and its bullet
																							int iX = sprEnemy.m_iX + (sprEnemy.m_iCX << 15);
																							int iY = sprEnemy.m_iY + (sprEnemy.m_iCY << 15);
																							
																							createSmokePuff(iX, iY);
																							
																							// if boss, make multiple explosions
																							if (enemy.isBoss())
																							{
																									m_bBossDead = true;
																									
																									// 30 << 15 is 15 pixels in 16.16, so the four extra
																									// puffs sit 15 pixels around the boss center.
																									createSmokePuff(iX + (30 << 15), iY);
																									createSmokePuff(iX - (30 << 15), iY);
																									createSmokePuff(iX, iY + (30 << 15));
																									createSmokePuff(iX, iY - (30 << 15));
																							}
																							
																							removeEnemy(iGS, iLayerType);

																							// the enemy is gone, skip the ship collision test
																							enemy = null;
																							// After removeEnemy, slot iGS holds a different
																							// enemy, so testing must stop. The null tells the
																							// outer loop to skip the ship test.
																							break;
																					}
																					else
																					{
																							// feedback for the hit
																							sprEnemy = bullet.m_sprEnemy;
																							createSmokePuff(sprEnemy.m_iX + (sprEnemy.m_iCX << 15), sprEnemy.m_iY + (sprEnemy.m_iCY << 15));
																									
																							removeEnemy(iB, GameConst.LAYER_SHIPBULLET);
																					}
																			}
																	}
																	
																	// Enemies exempt from bullets (children or damage
																	// 5000) still reach the ship test, and enemy is
																	// never null for them.
																	if (enemy == null) { continue; }
															}

															//-------------------------------------------------------------------------------------------------------------------------------
															// COLLISION WITH SHIP
															//-------------------------------------------------------------------------------------------------------------------------------
															if (enemy.m_iLayer == GameConst.LAYER_AIR && enemy.m_iDamage != GameConst.DAMAGE_NOCOLLISION && enemy.isGhost() == false)
															{
																	// Only layer-2 enemies hurt the ship. The test is
																	// skipped while isGhost() is true, and the ghost
																	// delay is reset after each hit.
																	if (sprShip.isIntersect(enemy.m_sprEnemy))
																	{
																			if (enemy.m_iDamage > 0)
																			{
																					m_shipPlayer.applyDamage(enemy.m_iDamage);

																					enemy.resetGhostDelay();

																					//
																					createSmokePuff(sprShip.m_iX + (sprShip.m_iCX << 15), sprShip.m_iY + (sprShip.m_iCY << 15));
																			}
																	}
															}
													}
											}
									}
							}
							
							// make sure the bomb variable only lasts 1 frame						
							m_bMakeBomb = false;
					
					//
					// FINAL PHASE
					//				
							
							//
							if (m_iInnerState == 0)
							{
									//
									if (GameVars.s_bCheatPad)
									{
											if (GameVars.s_bKeyPress[GameConst.KEY_NEXT] && !GameVars.s_bOldKeyPress[GameConst.KEY_NEXT]) { ++m_iCurLevel; m_iNextState = GameConst.LOGIC_STATE_DEBRIEFING; }
											
											// Stepping back stops at level 0.
											if (m_iCurLevel > 0 && GameVars.s_bKeyPress[GameConst.KEY_PREV] && !GameVars.s_bOldKeyPress[GameConst.KEY_PREV]) { --m_iCurLevel; m_iNextState = GameConst.LOGIC_STATE_DEBRIEFING; }
									}
									
									//
									if (m_objLevel.isLevelFinished() && iNbEnemy == 0)
									{
											// Clearing a level takes two steps: first start the
											// ship's happy rotation, then advance once it has
											// finished.
											if (m_shipPlayer.isHappyRotationFinished())
											{
													//
													++m_iCurLevel;
													m_iNextState = GameConst.LOGIC_STATE_DEBRIEFING;
											}
											else
											{
													if (m_shipPlayer.isInHappyRotation() == false)
													{
															// play a happy animation with ship
															m_shipPlayer.setHappyRotationState();
													}
											}
									}
									
									GameVars.updateScore();
							}
							else if (m_iInnerState == 1)
							{
									// if enter is pressed, go into high score
									if (GameVars.s_bKeyPress[GameConst.KEY_NEXT] && !GameVars.s_bOldKeyPress[GameConst.KEY_NEXT])
									{
											// Continuing after losing the ship leads to high-score
											// entry only if the score ranks.
											if (isHighscore())
											{
													m_iNextState = GameConst.LOGIC_STATE_REGISTER_NAME;
											}
											else
											{
													m_iNextState = GameConst.LOGIC_STATE_MENU;		
											}
									}
							}
							
							break;
					}
					
					case GameConst.LOGIC_STATE_DEBRIEFING:
					{
							if (m_iCurState != m_iPrevState)
							{
									// we just entered the state: the debriefing folds the stage score into the total first
									m_menu.setMenuType(GameConst.MENU_DEBRIEFING);
									
									// then save the progress, total included, or clear it past level 6
									if (GameConst.s_iMaxLevel > m_iCurLevel)
									{
											saveLevelData();
									}
									else
									{
											try
											{
													RecordStore.deleteRecordStore(s_strLevelRecordName);
											}
											catch (Exception ex)
											{
													ex.printStackTrace();
											}
									}
							}
							
							m_iNextState = m_menu.Think(m_iCurState);
							
							break;
					}
					
					case GameConst.LOGIC_STATE_HIGHSCORES:
					{
							if (m_iCurState != m_iPrevState)
							{
									// we just entered the state, init it
									destroyEveryObject();
									m_menu.setMenuType(GameConst.MENU_HIGHSCORES);
							}
							
							m_iNextState = m_menu.Think(m_iCurState);
							
							break;
					}

					case GameConst.LOGIC_STATE_MENU:
					{
							if (m_iCurState != m_iPrevState)
							{
									// we just entered the state, init it
									m_menu.setMenuType(GameConst.MENU_MAIN);
									//
									GameVars.s_iTotalScore = 0;
									GameVars.s_iCurrentLevelScore = 0;
							}
							
							m_iNextState = m_menu.Think(m_iCurState);
							
							break;
					}
					
					case GameConst.LOGIC_STATE_STORY:
					{
							if (m_iCurState != m_iPrevState)
							{
									// we just entered the state, init it
									m_menu.setMenuType(GameConst.MENU_STORY);
							}
							
							m_iNextState = m_menu.Think(m_iCurState);
							
							break;
					}
					
					case GameConst.LOGIC_STATE_REGISTER_NAME:
					{
							if (m_iCurState != m_iPrevState)
							{
									// we just entered the state, init it
									m_menu.setMenuType(GameConst.MENU_REGISTER_NAME);
							}
							
							m_iNextState = m_menu.Think(m_iCurState);

							break;
					}
					
					case GameConst.LOGIC_STATE_QUIT:
					{
							// just leave
							GameVars.s_siberian.destroyApp(true);
							
							break;
					}
					
					case GameConst.LOGIC_STATE_CONTINUE_GAME:
					{
							// Continue loads the saved game and goes straight to the stage intro.
							// Without a usable save, it falls back to a new game.
							if (loadLevelData() == false)
							{
									m_iNextState = GameConst.LOGIC_STATE_CHOOSEPLANE;
							}
							else
							{
									m_iNextState = GameConst.LOGIC_STATE_GETREADY;
							}
							
							break;
					}
					
					default:
					{
							break;
					}
				}
				
				return 0;
		}

		private void createSmokePuff(int p_iX, int p_iY)
		{
				// create a sprite out of this particle system
				Sprite sprParticle = Sprite.createSprite(m_bmpExplosion, 1, 6);
				sprParticle.setAnimation(0, 5, false, GameConst.s_iAnimationDelay);
				sprParticle.setSpeed(0, 2, 10);
				sprParticle.setFixedPosition(p_iX - (sprParticle.m_iCX << 15), p_iY - (sprParticle.m_iCY << 15));
				
				// add the sprite into our array
				addSprite(sprParticle);
		}

		public final void Render(Graphics p_graphics)
		{
				p_graphics.setClip(0, 0, GameVars.s_iScreenX, GameVars.s_iScreenY);
				
				switch(m_iCurState)
				{
						case GameConst.LOGIC_STATE_INTRO:
						{
								m_bmpSplash.draw(p_graphics, 0, 0, Graphics.TOP | Graphics.LEFT);

								// The splash bitmap is freed on the same frame Think decides to
								// leave.
								if (m_iNextState != m_iCurState) { m_bmpSplash = GameVars.safeDestroyBitmap(m_bmpSplash); }

								break;
						}
						
						case GameConst.LOGIC_STATE_CHOOSEPLANE:
						case GameConst.LOGIC_STATE_DEBRIEFING:
						case GameConst.LOGIC_STATE_HIGHSCORES:
						case GameConst.LOGIC_STATE_STORY:
						case GameConst.LOGIC_STATE_REGISTER_NAME:
						{
								// menu level
								m_menu.Render(p_graphics);

								if (m_iNextState != m_iCurState) { m_menu.Destroy(); }

								break;
						}
						
						case GameConst.LOGIC_STATE_GETREADY:
						{
								// level
								m_objLevel.Render(p_graphics);
								
								// player's ship
								m_shipPlayer.Render(p_graphics);

								if ((m_iBlinkState & 1) == 0)
								{
										m_sprInGameText.setFrame(0);
										m_sprInGameText.setNormalPosition(GameVars.s_iHalfScreenX, GameVars.s_iHalfScreenY - 20);
										m_sprInGameText.draw(p_graphics, Graphics.HCENTER | Graphics.TOP);
						
										// display the stage number as well
										m_sprInGameText.setFrame(3);
										m_sprInGameText.setNormalPosition(25, GameVars.s_iHalfScreenY);
										m_sprInGameText.draw(p_graphics, Graphics.TOP | Graphics.LEFT);
										
										//
										displayStageNumber(p_graphics);
								}
								
								if (m_iNextState != m_iCurState)
								{
										// Only the stage numbers are freed here. m_sprInGameText
										// is still needed in state 3.
										m_sprStageNumbers = GameVars.safeDestroySprite(m_sprStageNumbers);
								}
							
								break;
						}

						case GameConst.LOGIC_STATE_PLAYING:
						{
								// Level
								m_objLevel.Render(p_graphics);
							
								// render the array
								for (int iLayerType = 0; iLayerType < GameConst.LAYER_TOTAL; ++iLayerType)
								{
										Enemy arr[] = m_enemyArray[iLayerType];
										for (int iG = m_iNbEnemy[iLayerType] - 1; iG >= 0; --iG)
										{
												arr[iG].Render(p_graphics);
										}
								}

								// sprites
								for (int iSpr = 0; iSpr < m_iNbSprite; ++iSpr)
								{
										m_sprArray[iSpr].draw(p_graphics);
								}
								
								// ship
								if (m_iInnerState == 0)
								{
										m_shipPlayer.Render(p_graphics);
										
										//
										if (m_bPause)
										{
												int iX = 0;
												int iY = 0;
													
												int iSpriteW = m_sprFilter.m_iCX;
												int iSpriteH = m_sprFilter.m_iCY;
									
												// tile the filter sprite over the whole screen
												for (int iH = (GameVars.s_iScreenY/iSpriteH); iH >= 0; --iH)
												{
														iX = 0;

														for (int iW = (GameVars.s_iScreenX/iSpriteW); iW >= 0; --iW)
														{
																m_sprFilter.setNormalPosition(iX, iY);
																m_sprFilter.draw(p_graphics, Graphics.TOP | Graphics.LEFT);
																iX += iSpriteW;
														}
														
														iY += iSpriteH;
												}														
														
												m_sprInGameText.setNormalPosition(GameVars.s_iHalfScreenX, GameVars.s_iHalfScreenY - 20);
												m_sprInGameText.setFrame(2);
												m_sprInGameText.draw(p_graphics, Graphics.HCENTER | Graphics.TOP);

												// render the pause menu
												for (int iO = 0; iO < m_iPauseMenuOptionCount; ++iO)
												{
														// Each option has two frames, unselected then
														// selected. Option 0 uses frames 12/13 and option 1
														// uses frames 14/15, which fits the 16-frame sprite.
														m_sprPauseMenu.setFrame(12 + (iO * 2) + (m_iCurPauseMenu == iO ? 1 : 0));
														m_sprPauseMenu.setNormalPosition(GameVars.s_iHalfScreenX, GameVars.s_iHalfScreenY + (iO * 15));
														m_sprPauseMenu.draw(p_graphics, Graphics.HCENTER | Graphics.TOP);
												}
										}
								}
								else
								{
										GameVars.s_bDrawStats = false;
										m_sprInGameText.setFrame(1);
										m_sprInGameText.setNormalPosition(GameVars.s_iHalfScreenX, GameVars.s_iHalfScreenY - 20);
										m_sprInGameText.draw(p_graphics, Graphics.HCENTER | Graphics.BOTTOM);
								}
								
								//
								if (m_iCurState != m_iNextState)
								{
										// Leaving state 3 for any reason frees the level, all
										// objects and the in-game text.
										m_objLevel.Destroy();
										destroyEveryObject();
										
										m_sprInGameText = GameVars.safeDestroySprite(m_sprInGameText);
								}
								
								break;
						}
						
						case GameConst.LOGIC_STATE_MENU:
						{
								m_menu.Render(p_graphics);

								if (m_iNextState != m_iCurState) { m_menu.Destroy(); }

								break;
						}
						
						default:
						{
								break;
						}

					}
		}

		public final void applyDamageToAllEnemies()
		{
				m_bMakeBomb = true;
		}

		public final void destroyEveryObject()
		{
				// destroy each object of the enemy array
				for (int iLayerType = GameConst.LAYER_TOTAL - 1; iLayerType >= 0; --iLayerType)
				{
						for (int iG = m_iNbEnemy[iLayerType] - 1; iG >= 0; --iG)
						{
								removeEnemy(iG, iLayerType);
						}
				}

				// same with sprite array
				for (int iSpr = m_iNbSprite - 1; iSpr >= 0; --iSpr)
				{
						removeSprite(iSpr);
				}
		}

		public final void Destroy()
		{
				//
				m_bmpExplosion = GameVars.safeDestroyBitmap(m_bmpExplosion);

				// destroy the menu
				m_menu.Destroy();
				m_menu = null;
				
				//
				GameVars.cleanCache();

				// destroy ship
				if (m_shipPlayer != null)
				{
						// The ship exists only once a game has been started or loaded.
						m_shipPlayer.Destroy();
						m_shipPlayer = null;
						GameVars.s_shipPlayer = null;
				}
		}

		public final boolean isHighscore()
		{
				Menu.loadHighscores();
				// A position below the table size means the current score would enter the table.
				return Menu.getHighscorePosition() < Menu.s_iNbHighscores;
		}

		public final void displayStageNumber(Graphics p_graphics)
		{
				// m_iCurLevel indexes s_iLevelToStage, so it must stay within 0..11.
				int iFrame = s_iLevelToStage[m_iCurLevel][1];
				int iW = m_sprStageNumbers.m_iCX;
				int iH = m_sprStageNumbers.m_iCY;
				
				m_sprStageNumbers.setFrame(s_iLevelToStage[m_iCurLevel][0]);
				m_sprStageNumbers.setNormalPosition(65, 80);
				m_sprStageNumbers.draw(p_graphics, Graphics.TOP | Graphics.LEFT);

				// Draw the unit part
				if (iFrame < 0) { return; }
				
				iFrame += 7;

				m_sprStageNumbers.setFrame(iFrame);
				// The second frame overlaps the first by 4 pixels.
				m_sprStageNumbers.setNormalPosition(65 + iW - 4, 80);
				m_sprStageNumbers.draw(p_graphics, Graphics.TOP | Graphics.LEFT);
		}
		
 		/**
 		 * Writes one record in fixed-width form: two digits of level, then one digit each for
 		 * lives, fire power, bombs, ship and difficulty, then the total score. Level 3, lives 2,
 		 * power 1, bombs 0, ship 1, difficulty 2 and score 4500 give "03210124500". Each
 		 * single-digit field must stay within 0..9 or loadLevelData misreads every field after it.
 		 */
 		public final void saveLevelData()
		{
				// Create the String containing the level data
				String strScores = ((m_iCurLevel > 9) ? Integer.toString(m_iCurLevel) : "0") + Integer.toString(m_iCurLevel) + Integer.toString(GameVars.s_shipPlayer.m_iLivesLeft) + Integer.toString(GameVars.s_shipPlayer.m_iCurFirePowerState) + Integer.toString(GameVars.s_shipPlayer.m_iNbBomb) + Integer.toString(GameVars.s_iShip) + Integer.toString(GameVars.s_iDifficulty) + Integer.toString(GameVars.s_iTotalScore);
				
				try
				{
						RecordStore recordStore = RecordStore.openRecordStore(s_strLevelRecordName, true);
						
						// keep a single record: recreate the store if it already holds data
						if (recordStore.getNumRecords() != 0)
						{
								// The store is recreated rather than appended to, because
								// loadLevelData accepts exactly one record and reads it as id 1.
								recordStore.closeRecordStore();
								RecordStore.deleteRecordStore(s_strLevelRecordName);
								recordStore = RecordStore.openRecordStore(s_strLevelRecordName, true);
						}
					
						recordStore.addRecord(strScores.getBytes(), 0, strScores.getBytes().length);
						recordStore.closeRecordStore();
				}
				catch (InvalidRecordIDException ex2)
				{
						ex2.printStackTrace();
				}
				catch (RecordStoreException ex3)
				{
						ex3.printStackTrace();
						System.out.println("RecordStore Exception in Menu::saveHighscores()");
				}
		}
 		
 		/**
 		 * Returns true only if exactly one record exists and the read succeeds. Otherwise it
 		 * resets level, ship, difficulty and score to 0 and returns false.
 		 */
 		public final boolean loadLevelData()
 		{
 		        // Try to open the level data record store, create it if it doesn't exist
 				RecordStore recordStore;

 		        try
 		        {
 		                recordStore = RecordStore.openRecordStore(s_strLevelRecordName, true);

 		                // No saved level, reset to defaults
 		                if (recordStore.getNumRecords() != 1)
 		                {
 		                		//
 		                		m_iCurLevel		= 0;
 		                		GameVars.s_iShip			= 0;
 		                		GameVars.s_iDifficulty		= 0;
 		                		GameVars.s_iTotalScore		= 0;
         
 		                		// make sure to close the recordstore
 		                		recordStore.closeRecordStore();
         
 		                		//
 		                		return false;
 		                }
         
 		                // Parses the layout written by saveLevelData. The score is everything
 		                // after the 7th character.
 		                String strData = new String(recordStore.getRecord(1));

 		                // The ship is built for the saved ship and difficulty
 		                GameVars.s_iShip						= Integer.parseInt(strData.substring(5, 6));
 		                GameVars.s_iDifficulty					= Integer.parseInt(strData.substring(6, 7));
         
 		                // Make sure that our ship is properly initialised
 		                if (m_shipPlayer != null)
 		                {
 		                		// Any existing ship is destroyed before the loaded state is
 		                		// applied to a new one.
 		                		m_shipPlayer.Destroy();
 		                		m_shipPlayer = null;
 		                		GameVars.s_shipPlayer = null;
 		                }
				
 		                m_shipPlayer = new PlayerShip();
 		                m_shipPlayer.Init();
 		                GameVars.s_shipPlayer = m_shipPlayer;
         
 		                // Map the string to the level data
 		                m_iCurLevel				= Integer.parseInt(strData.substring(0, 2));
 		                GameVars.s_shipPlayer.m_iLivesLeft 		= Integer.parseInt(strData.substring(2, 3));
 		                GameVars.s_shipPlayer.m_iCurFirePowerState	= Integer.parseInt(strData.substring(3, 4));
 		                GameVars.s_shipPlayer.m_iNbBomb			= Integer.parseInt(strData.substring(4, 5));
 		                GameVars.s_iTotalScore					= Integer.parseInt(strData.substring(7, strData.length()));
         
 		                // Make sure to close the recordstore
 		                recordStore.closeRecordStore();

 		                return true;
 		        }
 		        catch (RecordStoreException ex)
 		        {
 		                ex.printStackTrace();
 		            
 		                // reset to defaults
 		                m_iCurLevel		= 0;
 		                GameVars.s_iShip			= 0;
 		                GameVars.s_iDifficulty		= 0;
 		                GameVars.s_iTotalScore		= 0;
         
 		                //
 		                return false;
 		        }
 		}
        
 		// Return the sqrt of a FP number
        public static final int SqrtF(int p_iValue)
        {
        		// initial guess
        		int iGuess = (p_iValue + 65536) >> 1;

        		// 8 steps
        		for (int iC = 0; iC < 8; ++iC)
        		{
        			// Runs 8 Newton steps from the guess (x + 1.0) / 2, all in 16.16. For 4.0
        			// (262144), the guess 2.5 becomes 2.05, then about 2.0006, then 2.0 (131072).
        			// A guess of 0 (input -65536) would make DivF divide by zero.
        			iGuess = ((iGuess + DivF(p_iValue, iGuess)) >> 1);
        		}

        		//
        		return iGuess;
        }
        
        // 16.16 fixed point division
        public static final int DivF(int p_iA, int p_iB)
        {
        	// Shifting left 32 and then right 16 leaves a 16.16 quotient. 2.0 / 0.5, that is
        	// 131072 and 32768, gives 262144, which is 4.0. A divisor of 0 throws
        	// ArithmeticException.
        	return (int)(((long) p_iA << 32) / p_iB >> 16);
        }        
}
