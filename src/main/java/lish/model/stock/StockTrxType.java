package lish.model.stock;

/**
 * Art einer Lagerbewegung (StockTrx). Bestimmt, ob die Bewegung
 * den Bestand am Quell-Lagerplatz (from) und / oder am Ziel-Lagerplatz (to) verändert.
 */
public enum StockTrxType {
	intake, // Wareneingang zu einer Bestellung: nur Ziel
	delivery, // Lieferung an Kunden: nur Quelle
	purchase, // Einkauf ohne Wareneingang (Direkteinkauf, Spesen): nur Ziel
	production, // Eigene Produktion: nur Ziel
	consumation, // Eigener Verbrauch: nur Quelle
	picking, // Kommissionierung vom Lagerplatz auf den Kommissionierwagen: Quelle und Ziel
	sale, // Direktverkauf: nur Quelle
	relocation, // Umlagerung: Quelle und Ziel
	inventory, // Bestandsmeldung: der Zielbestand ersetzt alle vorherigen Bewegungen
	repacking, // Auflösung einer Verpackungseinheit in ihre Artikel: Quelle und Ziel
	;

	/**
	 * @return true if the qty of the trx has to be subtracted from the fromStock.
	 *         An inventory has a from qty only for information (the former qty).
	 */
	public boolean isFromStockRelevant() {
		return this == delivery || this == consumation || this == picking || this == sale || this == relocation || this == repacking;
	}

	/**
	 * @return true if the trx adds its qty to the toStock
	 */
	public boolean hasTo() {
		return this == intake || this == purchase || this == production || this == picking || this == relocation || this == inventory || this == repacking;
	}
}
