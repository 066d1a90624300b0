/*
 * Defines the fixed set of updatable product packages and the UI texts shown for each one. The
 * base project fields (code, name, skipFiles) are filled by one factory method per package.
 * ModulePanel then uses image as an icon name, shows description as HTML with line breaks, asks
 * textBefore as a yes/no question before updating, and shows textAfter after a successful update.
 */
package updater.implementation;

import updater.Project;

public class xProject extends Project {

	/**
	 * Icon resource name passed to Icons.getIcon by ModulePanel.
	 */
	public String image;
	public String description;
	/**
	 * Confirmation question asked before updating; it is skipped when null or empty.
	 */
	public String textBefore;
	public String textAfter;
	
	/**
	 * Private, so instances come only from the factory methods below.
	 */
	private xProject() {
	}

	/**
	 * Builds new objects on every call, always three, in this order: main system, its manuals,
	 * then this updater.
	 */
	public static xProject[] getProjects() {
		xProject[] projects = new xProject[3];
		projects[0] = projectEko();
		projects[1] = projectEkoHelp();
		projects[2] = projectUpdater();
		return projects;
	}
	
	private static xProject projectEko() {
		xProject prj = new xProject();
		prj.code = "eko";
		prj.name = "Ekonomika a obchodný systém";
		prj.image = "eko.png";				
		// Comma-separated wildcard patterns, for example log and ini files plus names starting
		// with x_.
		prj.skipFiles = "*.log,*.ini,easypos.ldx,x_*.*";
		prj.description = 
			"Aktualizácia ekonomického a obchodného systému Tangram EOS.\n" +
			"Zahŕňa moduly: faktúry, financie, Výpočet DPH, saldokonto, účtovníctvo, majetok, pošta, sklad, faktúry, inventúry, objednávky, pokladnice, terminály, výrobné kalkulácie, výrobné čísla...\n" +
			"Pri zmene major verzie je potrebný nový licenčný kľúč!";
		prj.textBefore = "Pred spustením aktualizácie odporúčame odzálohovať údaje.\nUistite sa, že s programom nikto nepracuje a ani počas aktualizácie nikto pracovať nebude.\nPrajete si spustiť aktualizáciu?"; 
		prj.textAfter = "Aktualizácia bola úspešná."; 
		return prj;
	}
	
	private static xProject projectEkoHelp() {		
		xProject prj = new xProject();
		prj.code = "eko_help";
		prj.name = "Príručky k Ekonomike a obchodnému systému";
		prj.image = "eko_help.png";
		prj.description = "Aktualizácia užívateľských príručiek k ekonomickému a obchodnému systému Tangram EOS.";
		prj.skipFiles = "";
		prj.textBefore = "Prajete si vykonať aktualizáciu?"; 
		prj.textAfter = "Aktualizácia bola úspešná."; 
		return prj;
	}

	private static xProject projectUpdater() {
		xProject prj = new xProject();
		prj.code = "updater";
		prj.name = "Updater";				
		prj.image = "upd.png";				
		prj.skipFiles = "*.log,*.ini";
		prj.description = 
			"Umožňuje aktualizovať nainštalované programové balíky z webu alebo ľubovoľného pamäťového média ako sú CD disky, DVD disky, USB kľúče..." +
			"\nJe to program s ktorým práve teraz pracujete.";
		prj.textBefore = "Prajete si vykonať aktualizáciu?"; 
		// Unlike the other two packages, the success text says the changes show only after a
		// restart, because this package is the running program itself.
		prj.textAfter = "Aktualizácia bola úspešná. Zmeny sa prejavia až pri ďalšom spustení."; 
		return prj;
	}
	
}
