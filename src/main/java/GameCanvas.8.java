import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so it is shared by every instance.
 */
public final class GameCanvas extends Canvas implements Runnable {
	private static int[] stateValues;
	private static boolean stateFlag;
	private static int activeLevel;
	static int gameState;
	private static boolean dirty2;
	static Sprite[] sprites;
	static Sprite2[] panels;
	private static int colorSeed;
	private static int colorDelta;
	private static int eqColor;
	private static boolean paused2;
	private static int cameraTargetX;
	private static int pendingSlot;
	private static int cameraShift;
	private static int animStep;
	private static int hintIndex;
	private static Actor[] actorList2;
	static int musicId;
	private static int creditsY;
	private static int comboCount;
	private static int fadeStep;
	private static int fadeTarget;
	static Actor focusActor;
	static Actor[] enemies;
	static Actor[] coins;
	static Actor[] itemSprites;
	static Actor[] bulletSprites;
	private static Actor[] pickupSprites;
	static Actor[] bullets2;
	static Actor[] cornerElements;
	static Actor[] walls;
	static Actor[] auras;
	static Actor[] borderElements;
	private static Actor[] decorations;
	static Actor[] bullets3;
	private static Actor[] checkpointSprites;
	static Actor player;
	private static Actor[] barriers;
	private static Actor[] bonusCards;
	private static byte[] configBytes;
	private static int[][][] collisionLayers;
	static byte[] eventBytes;
	private static Actor[] backdrops;
	static int castPhase;
	private static int comboCount3;
	static int cameraX4;
	static int cameraY2;
	private static int coinCount2;
	private static int keyCount;
	static int heartCount;
	static int ropeCount;
	private static Actor cameraTarget;
	static int offsetX;
	private static int offsetY;
	private static int barrelX;
	private static int barrelY;
	private static int barrelSpeed;
	private static int barrelTimer;
	private static int crateX;
	private static int crateY;
	private static int cameraFlags;
	private static int camOffsetX;
	private static int camOffsetY;
	private static int ladderCount;
	static int actorCount;
	private static int cameraMode;
	private static int cameraLock;
	private static short[] entityTable;
	private static short[] eventCmds;
	private static short[][] spriteDefs;
	private static Actor focusActor2;
	static int elapsedTicks;
	private static int bonusIndex;
	static byte[] scriptBytes;
	private static byte[] eventTypes;
	static int dialogCount;
	private static boolean inDialog;
	private static Sprite2[][] animFrames;
	private static int[][] particles2;
	static int[][] instrumentTable;
	private static byte[] chatBuffer;
	private static byte[] dialogBuffer;
	private static byte[] envelopeBuffer;
	private static byte[] nameBuffer;
	private static byte[] flagBuffer;
	private static int battleStep;
	private static int chatIndex;
	private static Dialog dialogBox;
	private static byte[] frameBytes;
	private static byte[][] pathXs;
	private static byte[][] columnRows;
	private static short[][] indexGrid;
	private static byte[][] countGrid;
	private static byte[][] maskRows;
	private static int[][] colorTable3;
	private static byte[] reservedTiles;
	private static int camOffsetX2;
	private static int camOffsetY2;
	static int nearbyX;
	static int nearbyY;
	private static short[] eventValues;
	private static int[] imageOffsets;
	private static Image backBuffer;
	private static Graphics backGraphics;
	private static int[] imageScales;
	static int[] colorBuf;
	private static short[][] bonusMap;
	private static byte statusByte;
	private static int layerFontCount;
	private static byte[] layerFonts;
	private static Random random;

	/**
	 * Turns ids stored in the level data into list indices and mapped values for actor links,
	 * script operands, sprite definitions and bonus links. It consumes collisionLayers, which is
	 * null afterwards.
	 */
	private static void remapLevelLinks() {
		remapLinks(itemSprites, collisionLayers[1]);
		remapLinks(pickupSprites, collisionLayers[1]);
		remapLinks(walls, collisionLayers[1]);
		remapLinks(bullets3, collisionLayers[1]);
		remapLinks(cornerElements, collisionLayers[1]);
		Actor.resetTiles(walls);
		Actor.refreshAll(cornerElements);

		int[][] layerA = collisionLayers[1];
		int[][] layerB = collisionLayers[2];
		int[][] lookup = layerA;
		byte[] code = scriptBytes;
		int pos = 0;
		// each command: opcode, argument count, then argc 16-bit arguments
        for ( int argc; pos < code.length; pos += argc << 1 ) {
        	// The opcode and the count are read unsigned, so both range from 0 to 255.
        	int op = code[ pos++ ] & 0xff;
        	argc = code[ pos++ ] & 0xff;
    		// Special codes are handled entirely by Actor and skip both remapping passes.
    		if (Actor.isSpecialCode( op ))
        		Actor.runCode( code, op, pos, lookup, layerB );
    		else {
            	switch( op ) {	
        		// A negative argument marks an unresolved reference whose raw id sits in the
        		// following slot. It is replaced by the mapped value, or by -1 when the id has no
        		// mapping.
        		case 112:
        			{ short value; if ((value = readShort( code, pos + 4 )) < 0) writeShort( code, pos + 4, (short)lookupMapped( lookup, readShort( code, pos + 6 ) ) ); }
        			break;
        		case 120:
        			{ short value; if ((value = readShort( code, pos )) < 0) writeShort( code, pos, (short)lookupMapped( lookup, readShort( code, pos + 2 ) ) ); }
        			break;                				
        		case 113:
        			{ short value; if ((value = readShort( code, pos + 2 )) < 0) writeShort( code, pos + 2, (short)lookupMapped( lookup, readShort( code, pos + 4 ) ) ); }
        			break;
        		case 121:
        		case 122:
        			{ short value; if ((value = readShort( code, pos + 8 )) < 0) writeShort( code, pos + 8, (short)lookupMapped( lookup, readShort( code, pos + 10 ) ) ); }
        			break;
        		// Each of the two pairs is rewritten only when its id slot is non-negative.
        		case 178: 
        			{ short value1; short value2; if ((value1 = readShort( code, pos + 10 )) < 0 && (value2 = readShort( code, pos + 12 )) >= 0) writeShort( code, pos + 10, (short)lookupMapped( lookup, value2 ) ); }
        			{ short value1; short value2; if ((value1 = readShort( code, pos + 14 )) < 0 && (value2 = readShort( code, pos + 16 )) >= 0) writeShort( code, pos + 14, (short)lookupMapped( lookup, value2 ) ); }
        			break;
        		case 117:
        		case 127:
        		case 172:
        			writeShort( code, pos, (short)findTileIndex( readShort( code, pos ) ));
        			break;

        		default: break;	
            	}

            	// type: argument slot to remap, arg: kind of object it refers to
        		int type = -1, arg = -1;
        		switch( op ) {
    			case 110: type = 1; arg = getBaseDelay(readShort(code, pos)); break;
    			case 112: type = 1; arg = getBaseDelay(readShort(code, pos)); break;
    			case 118: type = 1; arg = getBaseDelay(readShort(code, pos)); break;
    			case 119: type = 1; arg = getBaseDelay(readShort(code, pos)); break;
    			case 170: type = 1; arg = getBaseDelay(readShort(code, pos)); break;
    			case 173: type = 1; arg = getBaseDelay(readShort(code, pos)); break;
	
    			case 151: type = 1; arg = 33; break;
    			case 159: type = 0; arg = 10; break;
    			
    			case 150: type = 0; arg = 20; break;
    			case 156: type = 0; arg = 64; break;

    			case 113: type = 0; arg = 22; break;
    			case 114: type = 0; arg = 22; break;
    			case 157: type = 0; arg = 22; break;
    			case 158: type = 0; arg = 22; break;

    			case 121: type = 6; arg = 1; break;

    			case 142: type = 0; arg = 50; break;
    			case 143: type = 0; arg = 50; break;
    			
    			case 124: type = 0; arg = 50; break;
    			
    			case 125: type = 0; arg = 15; break;
    			case 145: type = 0; arg = 15; break;
    			
    			case 146: type = 0; arg = 18; break;
    			case 147: type = 0; arg = getBaseDelay(3); break;
    			// Only a value of 4 in argument 1 falls through to the 184 remap. Otherwise type
    			// stays -1 and nothing is rewritten.
    			case 148: if (readShort(code, pos + 2) != 4) {
    				arg = -1; break;
    			}
    			case 184: type = 0; arg = 60; break;
    			case 115: type = 0; arg = 1; break;
    			case 116: type = 0; arg = 1; break;
    			}
        		remapCodeOperand(layerB, type, code, pos, arg);
        		
        		// A few opcodes carry a second operand to rewrite. For all other opcodes, use
        		// stays false and no call is made.
        		type = -1; arg = -1;
        		boolean use = true;
        		switch( op ) {
    			case 118: type = 5; arg = getBaseDelay(readShort(code, pos + 8)); break;
    			case 124: type = 1; arg = 60; break;
    			case 150: type = 1; arg = 60; break;
    			case 161: 
    			case 151: type = 0; arg = 62; break;
    			default: use = false; break;
        		}
        		if (use) remapCodeOperand(layerB, type, code, pos, arg);    		
    		}
        }

		int[][] layerC = collisionLayers[0];
		// Slots 4 and 7 are read as unsigned 16-bit values before the lookup in layer 0.
		for (int p = 0; p < spriteDefs.length; p++) {
			int id1;
			if ((id1 = (spriteDefs[ p ][ 4 ] & 0xffff)) >= 0)
				spriteDefs[ p ][ 4 ] = (short)lookupMapped( layerC, id1 );

			int id2;
			if ((id2 = (spriteDefs[ p ][ 7 ] & 0xffff)) >= 0)
				spriteDefs[ p ][ 7 ] = (short)lookupMapped( layerC, id2 );			
		} 
		
		Actor[] cornerList = bulletSprites;
		for (int p = 0, id; p < cornerList.length; p++)
			if ((id = cornerList[ p ].attrs[ 3 ]) >= 0)
				cornerList[ p ].attrs[ 3 ] = findObjectIndex( 10, id );

		int[][] layerD = collisionLayers[2];
		// Unmatched links become -1 here. initLevel later turns any negative link into a link to
		// its own row.
		for (int p = 0; p < bonusMap.length; p++) {
			bonusMap[ p ][ 2 ] = (short)lookupMapped( layerD, bonusMap[ p ][ 2 ] );
		}
		
		for (int p = 0; p < auras.length; p++) {
			int id = auras[ p ].attrs[ 6 ];
			auras[ p ].attrs[ 6 ] = lookupMapped( layerD, id );
		}

		for (int p = 0; p < borderElements.length; p++) {
			int id = borderElements[ p ].attrs[ 3 ];
			borderElements[ p ].attrs[ 3 ] = lookupMapped( layerD, id );
		}

		for (int p = 0; p < cornerElements.length; p++) {
			if (cornerElements[ p ].type == 81) {
				int id = cornerElements[ p ].attrs[ 11 ];
				cornerElements[ p ].attrs[ 11 ] = lookupMapped( layerD, id );
			}
			else {
				if (cornerElements[ p ].type == 80) {
					int id = cornerElements[ p ].attrs[ 7 ];
					cornerElements[ p ].attrs[ 7 ] = lookupMapped( layerD, id );
				}
			}
		}		
		
		for (int p = 0; p < walls.length; p++) { 
			if (walls[ p ].type == 25) {
				int id = walls[ p ].attrs[ 4 ];
				walls[ p ].attrs[ 4 ] = lookupMapped( layerD, id );
			}
			else {
				if (walls[ p ].type == 36) {
					int id = walls[ p ].attrs[ 4 ];
					walls[ p ].attrs[ 4 ] = lookupMapped( layerD, id );
				}
			}
		}

		Actor.clearAll( checkpointSprites );

		// entity records are 6 shorts long; slot 5 holds the record index
		if (entityTable != null) {
			for (int p = 0; p < entityTable.length; p += 6) 
				entityTable[ p + 5 ] = (short)(p / 6);
		}
		
		// The layers are dropped once every link is resolved, so this method can run only once per
		// load. A second call would fail on the null array.
		for (int p = 0; p < collisionLayers.length; p++) {
			collisionLayers[ p ] = null;
		}
		collisionLayers = null;
	}

	/**
	 * Resolves an object id to its position in the list that holds that kind. Kind 0 returns 0
	 * without a search. An unlisted kind, or an id that no actor has, returns -1. The first match
	 * wins.
	 */
	static int findObjectIndex( int type, int id ) {
	    int index = -1;
	    
		Actor[] list = null;
		switch( type ) {
		case 0: return 0;
		case 1: 
			list = pickupSprites; 
			break; 
		case 5: 
			list = bullets2;
			break;
		case 10: 
		case 11: 
		case 12: 
        case 13:
        case 17: 
			list = enemies; 
			break; 
		case 15: 
			list = itemSprites;
			break; 
		case 18: 
			list = coins;
			break; 
		case 20:
			list = borderElements; 
			break; 
		case 22: 
		case 23:
		case 24:
		case 25: 
		case 26:
        case 27:
		case 31: 
		case 32: 
		case 33:
		case 34:
		case 36: 
			list = walls;
			break;
		case 50: 
			list = auras;
			break;
		case 62: 
		case 63:				
			list = checkpointSprites;
			break;
		case 69: 
			list = bullets3;
			break;	
		case 80:
		case 81:
        case 82:
		case 83:
		case 84:
		case 86:
		case 87:
			list = cornerElements; 
			break;
		}

		if (list != null) {
			for (int i = 0; i < list.length; i++) 
				if (list[ i ].id == id) {
            		index = i;
            		break;
	    		}
		}
		return index;
	}
	
	
	private static void selectLevelFonts() {
		sprites[ layerFonts[ 0 ] & 0xff ].select( configBytes[ 2 ] & 0xff );
		// The second font is selected only when the level defines more than one.
		if (layerFontCount > 1) sprites[ layerFonts[ 1 ] & 0xff ].select( configBytes[ 10 ] & 0xff );		
	}
	
	private static void initLevel() {
		collectGarbage();
	    
		frameBytes = new byte[ 2 ];
		pathXs = new byte[ 2 ][ 10 ];
		columnRows = new byte[ 2 ][ 10 ];
		indexGrid = new short[ 2 ][ 10 ];
		countGrid = new byte[ 2 ][ 10 ];
		maskRows = new byte[ 2 ][ 10 ];
		colorTable3 = new int[ 2 ][ 3 ];
		reservedTiles = new byte[ 120 ];
		// A negative value in config byte 11 means there is no start action.
		if (configBytes[ 11 ] >= 0 && canInteract( configBytes[ 11 ] )) {
			runAction( configBytes[ 11 ], true );
			dirty2 = false;
		}
		// These frames are built once per run from sprites 24 to 30, with one Sprite2 per frame,
		// each fixed at its own frame.
		if (sprites[ 24 ] != null && animFrames == null) {
			animFrames = new Sprite2[ 7 ][];
			for (int i = 0; i < animFrames.length; i++) {
				animFrames[ i ] = new Sprite2[ sprites[ i + 24 ].frames.length ];
				for (int j = 0; j < animFrames[ i ].length; j++) {
					 animFrames[ i ][ j ] = new Sprite2( sprites[ i + 24 ], 0, 0, null );
					 animFrames[ i ][ j ].setFrame( j );
				}
			}
		}

		for (int i = 0; i < instrumentTable.length; i++) {
			instrumentTable[ i ][ 4 ] = 0;
	 		int n = i;
	 		
			if (n < 0 || n >= instrumentTable.length) continue;
			// each entry owns 150 consecutive particle slots
			int start = n * 150;
			int end = start + 150;
			// particles2 needs at least instrumentTable.length * 150 rows. For example, entry 2
			// covers rows 300 to 449.
			for (int j = start; j < end; j++) particles2[ j ][ 6 ] = -1;
		}

		Actor[] bulletList = bulletSprites;
		for (int p = 0; p < bulletList.length; p++) {
		 	Actor a = bulletList[ p ];
		 	
		 	// bounds stored as left, top, width, height
		 	int[] box = a.sprite.getBounds();
		   	a.attrs[ 5 ] = box[ 0 ];
			a.attrs[ 6 ] = box[ 1 ];
			// getBounds is read as left, top, right, bottom. For example, {10, 4, 30, 20} gives a
			// width of 20 and a height of 16.
			a.attrs[ 7 ] = box[ 2 ] - box[ 0 ];
			a.attrs[ 8 ] = box[ 3 ] - box[ 1 ];
			int id = a.attrs[ 2 ];
			// attrs[2] indexes spriteDefs, and slot 3 of that definition gives the starting frame.
			a.sprite.setFrame( spriteDefs[ id ][ 3 ] );
			a.attrs[ 10 ] = 0;
		}
		
		Actor.initList( coins );
		advanceHistory();
		// gameState is read here, after the start action. Its value decides at the end whether the
		// queues and audio are reset.
		int levelID = gameState;
		fillBackground( 0 );
        drawScaled( );
		updateSoundTimersX();
		setActiveSprite( null );
        releaseSprites( enemies );
        releaseSprites( decorations );
        releaseSprites( checkpointSprites );
        releaseSprites( bulletSprites );
        for (int i = 0; i < itemSprites.length; i++) {
        	Actor a;
        	if ((a = itemSprites[ i ]).attrs[ 11 ] == 0) {
        		int[] box = a.sprite.getBounds();
                // attrs[25] is the sprite width taken from its bounds.
                a.attrs[ 25 ] = absValue( box[ 0 ] - box[ 2 ] );
                
                int r = 20 + a.attrs[ 25 ]; 
                // For a non-negative random value, the offset lies in -20 to attrs[25]-1; a width
                // of 30 gives -20 to 29. The offset is then shifted into the 14-bit fixed-point
                // scale used by sprite positions.
                a.attrs[ 24 ] = ((nextRandom() % r) - 20) << 14;
        	}
        }

        for (int i = 0; i < enemies.length; i++) {
        	if (enemies[ i ].type == 12) Actor.initBoss( enemies[ i ] );
        } 

        elapsedTicks = 0;
        bonusIndex = 0;
        castPhase = 0;
        comboCount3 = 0;
        cameraX4 = 0;
        cameraY2 = 0;
        heartCount = 0;
        ropeCount = 0;
        coinCount2 = 0;
        keyCount = 0;
        cameraTarget = null;
        offsetX = 0;
        offsetY = 0;
        barrelX = 0;
        barrelY = 0;
        barrelSpeed = 0;
        barrelTimer = 0;
        crateX = 0;
        crateY = 0;
        cameraFlags = 0;		
        camOffsetX = 0;
        camOffsetY = 0;		
        ladderCount = 0;
        cameraMode = 0;
        cameraLock = 0;
        
        actorCount = -1;
        navigateToAt( player, 0, 0, 0 );
        checkTriggers( player );
        resetState();
        paused2 = false;        
		pendingSlot = -1;

		// A held slot is freed and then marked -1, so it is not freed twice.
		if (cameraTargetX > -1) {
			freeSlot( cameraTargetX );
			cameraTargetX = -1; 
		}				

        // links without a target point to themselves
        for (int i = 0; i < bonusMap.length; i++) {
			if (bonusMap[ i ][ 2 ] < 0)
				bonusMap[ i ][ 2 ] = (short)i;
			
			short index = bonusMap[ i ][ 2 ];
			// The target must be a valid row index. The back-link in slot 6 is set only while it
			// is still -1, so it keeps the lowest row that points there.
			if (bonusMap[ index ][ 6 ] == -1) 
				bonusMap[ index ][ 6 ] = (short)i;	
			bonusMap[ i ][ 0 ] = (short)toScreenX( toMapX( bonusMap[ i ][ 0 ] ) );
			bonusMap[ i ][ 1 ] = (short)toScreenX( toMapX( bonusMap[ i ][ 1 ] ) );
		} 

		Actor.setupAll( auras );		
		Actor.clearList( borderElements );	
		Actor.dropAll( decorations );		
        Actor.fillAll( checkpointSprites );
        
        for (int i = 0; i < cornerElements.length; i++) {
        	Actor.setup( cornerElements[ i ] );
        }         
        
        Actor[] itemList = itemSprites;
        Actor a;
        for (int i = 0; i < itemList.length; i++) {
        	if (itemList[ i ].type == 15 && itemList[ i ].attrs[ 14 ] == 1) {
        		// Sprite coordinates are 14-bit fixed point, so >> 14 gives whole units.
        		if ((a = Actor.findNear( itemList[ i ].sprite.x >> 14, itemList[ i ].sprite.y >> 14, auras, 0, auras.length, false, true )) != null) {
 				   Actor.bindSprite( itemList[ i ], a.attrs[ 20 ] );
        	 	
				   // The conversion runs with the aura as the active sprite. The previous focus is
				   // restored before the item is moved.
				   Actor savedActor = focusActor; 
				   setActiveSprite( a );
				   int mapX = toScreenX( toMapX( itemList[ i ].sprite.x >> 14 ) );
				   int mapY = toScreenY( toMapY( itemList[ i ].sprite.y >> 14 ) );
				   setActiveSprite( savedActor );
				   itemList[ i ].sprite.setPosition( mapX, mapY );
	       	   }
        	}  
        }
        
        releaseSprites( itemSprites );
		Actor.resetAll();
		Actor.setActive( player );
		Actor.x = 0;
		Actor.y = player.sprite.x;
		Actor.z = player.sprite.y;
        
		// The back buffer and its work arrays are allocated on the first level only and reused
		// afterwards.
		if (backBuffer == null) {
			imageOffsets = new int[ 17 ];
			backGraphics = (backBuffer = Image.createImage( 480, 134 )).getGraphics();				
			imageScales = new int[ 7680 ];
			colorBuf = new int[ 15360 ];
		}

		shiftShakeHistory();
		imageOffsets[ 10 ] = 0;
		imageOffsets[ 8 ] = -1;

		Sprite.resetCache();
        for (int p = 0; p < bullets2.length; p++)
        	Actor.drawEntry( bullets2[ p ] );
	   	        	    
        Actor.finishEntries();
		
		panels[ 12 ].setFrame( 22 );	    	     		
		panels[ 7 ].setFrame( 7 );	
		panels[ 10 ].setFrame( 8 );	
        
        musicId = allocSlot(); 
        comboCount = 0;
        fadeStep = 0;
        fadeTarget = 0;

        panels[ 16 ].setFrame( 0 );	    
        panels[ 16 ].setPosition( 0, 268 );
        panels[ 19 ].setFrame( 31 );
   
        int cg1 = camOffsetX2;
		int ch1 = camOffsetY2;
		
		panels[ 20 ].selectFrame( (cg1 + 41), 0 );
		rewindSprite( panels[ 20 ] );         
		panels[ 21 ].selectFrame( (ch1 + 48), 0 );
		rewindSprite( panels[ 21 ] );				

		updateElementTimers( 6 );

		hintIndex = -1; 
		
		chatBuffer = new byte[ 550 ];
		nameBuffer = new byte[ 20 ];
		flagBuffer = new byte[ 20 ];
		dialogBuffer = new byte[ 500 ];
		envelopeBuffer = new byte[ 500 ];
		battleStep = 20;

	  	for (int i = 0; i < 20; i++) flagBuffer[ i ] = 0; 
		chatIndex = 0;
	  	(dialogBox = new Dialog()).configure( 22, 25, chatBuffer, 10, 14, 0, 4 );
	  		
		sprites[ 18 ].select( configBytes[ 2 ] );

		// Level 6 keeps the queue, the visible set, the audio channels and the dialog flag from
		// before.
		if (levelID != 6) {
	        clearQueue();
	        collectVisible();
	        AudioChannels.reset();
	        inDialog = false;
		}
	}

	/**
	 * Chooses, per actor type, which attributes hold the link. The defaults apply to every
	 * unlisted type, and to type 69 when attrs[2] is 1 or less.
	 */
	private static void remapLinks( Actor[] actors, int[][] layer ) {
		// id1: attribute checked, id2: attribute looked up, id4: attribute written, id3: attribute cleared on failure
		for (int p = 0, id1, id2, id3, id4; p < actors.length; p++) {
			id1 = 6; id2 = 7; id4 = 6; id3 = 8;
            switch( actors[ p ].type ) {
            case 22:
            	id1 = 5;
            	id2 = 6;
            	id4 = 5;
            	id3 = 0;
            	break;
            case 23:
            	id1 = 3;
            	id2 = 4;
            	id4 = 3;
            	id3 = 0;
            	break;
            case 24:
            	id1 = -1;
            	id2 = 12;
            	id4 = 12;
            	id3 = -1;
            	break;
            case 25:
            	id1 = 1;
            	id2 = 2;
            	id4 = 1;
            	id3 = 0;
            	break;
            case 26:
            	id1 = 1;
            	id2 = 2;
            	id4 = 1;
            	id3 = 0;
            	break;
            case 29:
            	id1 = 13;
            	id2 = 14;
            	id4 = 13;
            	id3 = 0;
            	break;            
            case 31:
            	id1 = 5;
            	id2 = 6;
            	id4 = 5;
            	id3 = 0;
            	break;     
            case 32:
            	id1 = 1;
            	id2 = 2;
            	id4 = 1;
            	id3 = 0;
            	break;   
            case 33:
            	id1 = 1;
            	id2 = 2;
            	id4 = 1;
            	id3 = 0;
            	break;               	
            case 36:
            	id1 = 1;
            	id2 = 2;
            	id4 = 1;
            	id3 = 0;
            	break;     
            case 69:
            	if (actors[ p ].attrs[ 2 ] > 1) {
                	id1 = -1;
                	id2 = 2;
                	id4 = 2;
                	id3 = -1;
            	}
            	break;            	
            case 80:
            case 83:
            case 84:
            case 86:
            	id1 = -1;
            	id2 = 6;
            	id4 = 6;
            	id3 = -1;
            	break;  
             }

            remapOperand( actors, layer, p, id1, id2, id4, id3 );

            // some types carry a second link
            int flag = 0;
          	id1 = -1; id2 = -1; id3 = -1; id4 = -1;	
            switch( actors[ p ].type ) {
	            case 31:
	            	id1 = 7;
	            	id2 = 8;
	            	id4 = 7;
	            	id3 = 0;
	            	flag = 1;
	            	break;
	            	
	            case 33:
	            	id1 = 8;
	            	id2 = 9;
	            	id4 = 8;
	            	id3 = -1;
	            	flag = 1;
	            	break;	            	
	            	
	         	case 86:
	            	id1 = -1;
	            	id2 = 17;
	            	id4 = 17;
	            	id3 = -1;
	            	flag = 1;
	            	break; 
       	     }
            	
            if (flag != 0) remapOperand( actors, layer, p, id1, id2, id4, id3 );
		}
	}

	private static void remapOperand( Actor[] actors, int[][] layer, int p, int id1, int id2, int id4, int id3 ) {
		// A negative attribute at id1 marks an unresolved link. When id1 is below zero, the link
		// is remapped without that check. When id1 is past the end of attrs, the actor is left
		// untouched. Note that && binds tighter than ||.
		if (id1 < 0 || id1 < actors[ p ].attrs.length && actors[ p ].attrs[ id1 ] < 0) {
			int index;
			if ((index = lookupMapped( layer, actors[ p ].attrs[ id2 ] )) >= 0) {
				actors[ p ].attrs[ id4 ] = index;
				return;
			}
			// Types 24 and 29 keep the failed lookup as -1 instead of clearing id3.
			if (actors[ p ].type == 24 || actors[ p ].type == 29) {
 				actors[ p ].attrs[ id4 ] = index;
 				return;	
			}
			if (id3 >= 0) actors[ p ].attrs[ id3 ] = 0;
		}
	}
	
	/**
	 * autoReplace is the argument slot to rewrite, or -1 for none. type picks the lookup: 60 maps
	 * through layerB, 64 searches the entity table, and anything else goes through
	 * findObjectIndex.
	 */
	private static void remapCodeOperand( int[][] layerB, int autoReplace, byte[] code, int pos, int type ) {
    	if (autoReplace >= 0) {
			short value;
			// Slot n sits at byte offset 2n from the first argument, so slot 3 is at pos + 6. Only
			// positive values are resolved; zero and negative values stay as written.
			if ((value = readShort( code, pos + ( autoReplace << 1 ) )) > 0) { 
				int i = 0;
				if (type == 60)
					i = lookupMapped( layerB, value );
				else
		        	if (type == 64) {
		        		short saveID = value;
		        		int result = -1;
		        		
		        		// Slot 5 still holds each record's saved id at this point. It is
		        		// overwritten with the record index only after the script pass, so this
		        		// match depends on that order. With no match, the result is -1.
		        		for (i = 0; i < entityTable.length; i += 6) {
		                    if (entityTable[ i + 5 ] == saveID) {
		                    	result = (int)(i / 6);
		                    	break;
		                    }
		        		}
		        		
		        		i = result;
		        	} else i = findObjectIndex( type, value );
				writeShort( code, pos + ( autoReplace << 1 ), (short)i );
			}
    	}
	
	}
  
	/**
	 * Layer rows are (id, mapped) pairs, and the first match wins. A result of -1 means the id has
	 * no mapping. The scan is linear, so each call costs the layer length.
	 */
	static int lookupMapped( int[][] layer, int id ) {
		int value = -1;
		for (int n = 0; value < 0 && n < layer.length; n++) {
			if (layer[ n ][ 0 ] == id) {
				value = layer[ n ][ 1 ];
			}
		}
		return value;
	}

}
