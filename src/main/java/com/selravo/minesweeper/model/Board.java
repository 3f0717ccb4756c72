package com.selravo.minesweeper.model;

import java.util.ArrayList;
import java.util.Random;

/**
 * Holds the visible state of each cell in board and the hidden mines in a separate grid. Both are
 * indexed [x][y] with x < width and y < height. A cell holds either a negative state constant or
 * its count of adjacent mines, 0 to 8.
 */
public class Board {

	/**
	 * The state codes are negative so they can never be confused with the neighbour counts 0 to 8
	 * that revealed cells hold.
	 */
	public static final int UNKNOWN 	= -1; // inconnu
	public static final int MARKED 		= -2; // marqué
	public static final int MINE 		= -3; // mine
	public static final int X_MINE		= -4; // mauvais drapeau
	public static final int RED_MINE	= -5; // mine qui a tuee
	public static final int QUESTION	= -6; // point d'interrogation

	protected int width, height;        // dimensions du plateau

	protected int[][] board;          // plateau du jeu    

	protected boolean[][] mines;        // grille des mines

	protected int nbUnknown;        // nombre de cases inconnues
	protected int nbMarked;         // nombre de drapeaux
	protected int nbMines;          // nombre de mines

	protected boolean started;          
	protected boolean done;

	public Board(Mode mode) {
		this(mode.x, mode.y, mode.mines);
	}

	public Board(int width, int height, int mines) {
		this.width = width;
		this.height = height;
		this.nbMines = mines;
		clearBoard();
	}

	public boolean isDone() {
		return done;
	}

	public void setDone(boolean done) {
		this.done = done;
	}

	public boolean isStarted() {
		return started;
	}

	public void setStarted(boolean started) {
		this.started = started;
	}

	/*
	 * Initialiser le plateau - mines, drapeaux & cases inconnues
	 */
	public void clearBoard() {
		mines = new boolean[width][height];   // mines
		board = new int[width][height];       // drapeaux etc.

		for(int x = 0 ; x < width ; x++)
			for(int y = 0 ; y < height ; y++) {
				mines[x][y] = false;     // mines a false
				board[x][y] = UNKNOWN;   // cases inconnues
			}
	}

	/**
	 * Retourne le contenu d'une case
	 */
	public int content(int x, int y) {
		return board[x][y];
	}

	/**
	 * Generer un plateau au hasard, sans mine sur la ligne ni la colonne de la case (ix, iy)
	 */
	public void generate(int ix, int iy) {

		int nbGenerated = 0, nbCandidat;
		int x = 0, y = 0;       // curseurs

		nbMarked = 0;           // aucun drapeau
		nbUnknown = width * height; // case inconnues 

		clearBoard();             // initialisation de la grille

		nbCandidat = width * height;    // nb possibilites

		Random rand = new Random();

		// Whole row iy and column ix are excluded, so at least nbMines cells must lie outside
		// them, which is (width-1)*(height-1) cells. Otherwise this loop never ends. A 10x10 board
		// leaves 81 candidate cells.
		while(nbGenerated < nbMines) {

			// Case au hasard
			int v = rand.nextInt();

			if(v < 0) 
				v = -v;

			// Maps v in [0, width*height) to a cell. For example, width 10 and v = 37 give x = 7
			// and y = 3.
			v %= nbCandidat; 
			x = v % width;
			y = v / width;

			// A rejected draw just retries, so the mine count stays exact and every allowed cell
			// is equally likely.
			if( mines[x][y] ||   // deja une mine
					(x == ix)      ||   // colonne a preserver
					(y == iy)   ) continue;  // ligne a preserver

			mines[x][y] = true;

			nbGenerated++;
		}

		started = true;
	}

	/**
	 * Dévoiler la case clickée
	 * @param x
	 * @param y
	 * @return la valeur de la case
	 */
	public int reveal(int x, int y) {
		return reveal(x, y, false);
	}

	/**
	 * Dévoiler la case clickee
	 * @param x
	 * @param y
	 * @param revealAround si true, sequence semi-automatique
	 * @return la valeur de la case
	 */
	public int reveal(int x, int y, boolean revealAround) {

		// A hidden, flagged or question cell becomes RED_MINE or its count, and nbUnknown drops
		// once. An already revealed cell changes nothing here unless revealAround is set.
		switch(board[x][y]) {

			// -1 ou ? -> devoiler...
		case QUESTION:
		case UNKNOWN:
			nbUnknown--;

			if(mines[x][y])
				board[x][y] = RED_MINE; // dans ce cas --> ...mine
			else
				board[x][y] = closeMines(x, y); // autres cas --> nb mines alentour
			break;

			// X un drapau ? nombres-1
		case MARKED:         
			// Opening a flagged cell also gives its flag back to the flag count.
			nbMarked--;
			nbUnknown--;

			if(mines[x][y])
				board[x][y] = RED_MINE;	// Oups ... un drapeau sur une mine
			else
				board[x][y] = closeMines(x, y); // Dans ce cas -> nombre de mines alentour
			break;

		default:
			// Les autres cas - si nombre et revealAround -> semi auto.
			if (revealAround && board[x][y] > 0) {

				// Liste des cases autour
				ArrayList<Integer[]> emptySquares = new ArrayList<Integer[]>();

				int closeCells = emptyCellsNearby(board, x, y, emptySquares);

				// The first value counts in-grid neighbours, and the list holds the unflagged
				// ones, so the difference is the number of flags. Neighbours open only when the
				// flags match the displayed number. For example, an inner 2 with 2 flags gives 8 -
				// 6 = 2.
				if (closeCells - emptySquares.size() == board[x][y])
					for (Integer[] emptySquare : emptySquares) {
						// This uses the two-argument reveal, so opened neighbours never chain
						// further chords. Neighbours that are already revealed stay unchanged.
						int value = reveal(emptySquare[0], emptySquare[1]); // dévoiler une case
						if (value == 0) // si valeur 0
							// Révéler la case suivante ...
							revealMore(emptySquare[0], emptySquare[1]); 
						// Stops at the first mine and leaves the remaining neighbours hidden.
						if (value == RED_MINE || value == MINE)
							return value;
					}
			}
			break;
		}
		return board[x][y];
	}

	/**
	 * nombre de cases voisines d'une case, les cases non marquees etant ajoutees a la liste
	 */
	public int emptyCellsNearby(int[][] board, int x, int y, ArrayList<Integer[]> emptySquares) {
		int closeCells = 0; // nbre de cases voisines dans la grille
		int a, b; // coordonnes adjacentes

		for (a = x - 1; a <= x + 1; a++) {
			for (b = y - 1; b <= y + 1; b++) {
				if (!(a == x && b == y)) {

					if (a < 0 || b < 0)
						continue; // a l'exterieur de la grille
					if (a >= this.width || b >= this.height)
						continue; // a l'exterieur de la grille
					closeCells++;

					if(board[a][b] != MARKED) {
						Integer[] stock = { a, b };
						emptySquares.add(stock);
					}
				}
			}
		}

		return closeCells;
	}

	/**
	 * Devoiler une case en fin de partie
	 * @param x
	 * @param y
	 * @param auto si true, les mines sont affichees avec un drapeau
	 * @return la valeur de la case
	 */
	public int revealEnd(int x, int y, boolean auto) {

		switch(board[x][y]) {
		case QUESTION:
		case UNKNOWN:
			nbUnknown--;

			if(mines[x][y])
				board[x][y] = auto ? MARKED : MINE;
			else
				board[x][y] = closeMines(x, y);
			break;
		case MARKED:         // X non drapeau ->
			if(mines[x][y])
				board[x][y] = MARKED;
			else
				board[x][y] = X_MINE; // X
			break;
		default:
			break;    // autres cas -> rien
		}
		return board[x][y];
	}

	/**
	 * Revelation recursive - apres avoir clique sur une case vide (0 mine autour)
	 * @param x
	 * @param y
	 */
	public void revealMore(int x, int y) {
		int i, j, ni, nj;

		// Clamps the 3x3 window to the grid. For example, x = 0 gives i = 0 and ni = 2.
		i = (x > 0) ? x - 1 : 0;
		j = (y > 0) ? y - 1 : 0;
		ni = (x < width - 1) ? x + 2 : width;
		nj = (y < height - 1) ? y + 2 : height;

		for( ; i < ni; i++)
			for(int n = j; n < nj; n++) {

				// Case non minee et inconnue ...
				if(!mines[i][n] && board[i][n] == UNKNOWN) {
					reveal(i, n); // on dévoile la case
					if(board[i][n] == 0) // si zero ...
						revealMore(i, n); // on continue
				}
			}

	}

	/**
	 * Marquage d'une case
	 * @param x
	 * @param y
	 */
	public boolean mark(int x, int y) {
		// Refuses a new flag once the flag count equals nbMines.
		if(nbMines - nbMarked >  0 && board[x][y] == UNKNOWN) {

			board[x][y] = MARKED; // marque ...
			nbMarked++;

			return true;
		}
		else
			return false;
	}

	/**
	 * Demarquage d'une case
	 * @param x
	 * @param y
	 */
	public boolean unmark(int x, int y) {
		if(board[x][y] == MARKED) {

			board[x][y] = UNKNOWN;   // la case redevient inconnue
			nbMarked--;

			return true;
		}
		else
			return false;
	}

	/*
	 * Marquer une case
	 */
	public void flagOrUnflag(int x, int y, boolean marks) {
		// Out-of-range coordinates are ignored. The cycle is UNKNOWN, then MARKED, then QUESTION
		// when the flag is true, then UNKNOWN. An UNKNOWN cell stays unchanged once all flags are
		// used.
		if (x >= 0 && y >= 0 && x < width && y < height)
			if (nbMines - nbMarked > 0 && board[x][y] == UNKNOWN) {
				// Si le drapeau peut etre ajoute et que la case est inconnue -> on ajoute un drapeau
				board[x][y] = MARKED;
				nbMarked++;
			} else {
				// retour à la case inconnue
				if (board[x][y] == MARKED) {
					board[x][y] = marks ? QUESTION : UNKNOWN;
					nbMarked--;
				} else if (board[x][y] == QUESTION) {
					// question -> inconnue
					board[x][y] = UNKNOWN;
				}
			}
	}

	/**
	 *  dimension du plateau de jeu
	 */
	public int getWidth() {    
		return width;
	}
	public int getHeight() {   
		return height;
	}

	/**
	 * nombre de mines
	 */
	public int getMines() {
		return nbMines;
	}

	/**
	 * nombre de case marquees
	 */
	public int getMarked() {
		return nbMarked;
	}

	/**
	 * cases inconnues
	 */
	public int getUnknown() {
		return nbUnknown;
	}

	/**
	 * plateau
	 */
	public int[][] getBoard() { 
		// Returns the live array, so changes made by the caller alter the board.
		return board;
	}

	/*
	 * Nombre de mines alentours
	 */
	private int closeMines(int x, int y) {

		// The window includes the cell itself. Callers only count for non-mine cells, so that cell
		// adds 0.
		int ni, nj, n, i, j;
		int closeMines = 0;

		i = (x > 0) ? x - 1 : 0;
		j = (y > 0) ? y - 1 : 0;
		ni = (x < width - 1) ? x + 2 : width;
		nj = (y < height - 1) ? y + 2 : height;

		for( ; i < ni; i++)
			for(n = j; n < nj; n++)
				if(mines[i][n])
					closeMines++; 

		return closeMines;
	}

}
