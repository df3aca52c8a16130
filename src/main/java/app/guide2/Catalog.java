/*
 * Loads a catalog of languages, guides (Download), areas, programs, link groups and packages from
 * numbered database handles and keeps them in memory for the app to read. reloadIfNeeded first
 * runs prepareDatabase, which may migrate an import held in handle 2 into handle 1 and then reads
 * the stored timestamp. If that succeeds, reload empties every list through clearCaches and
 * refills them from handle 1 in a fixed order. loadState, timestamp and loaded are shared by the
 * synchronized methods and tell callers how far loading or importing has gone. Packages start
 * inactive after each reload because clearCaches empties validIds, so applyStatuses or applyInfo
 * has to run again to mark packages active.
 */
package app.guide2;

import app.text.TextManager;
import app.text.LowerCaseMap;

import android.content.ContentValues;

import app.cache.ImageCache;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import app.base.AppPreferences;
import app.database.CursorReader;
import app.database.DatabaseHandle;
import app.database.DatabaseManager;
import app.download.Download;
import app.image.ImageCacheHelper;
import app.language2.Language;
import app.packages.PackageList;
import app.session.ProjectInfo;
import loading.Releasable;

import guide.GuideItem;
import app.model.PackageItem;
import app.model.PackageValidator;
import app.model.Poi;

public class Catalog
	{
	/**
	 * Set to 1 by markLoading, 2 by prepareImport once an import file is open, 3 while
	 * migrateDatabase runs, and back to 0 by migrateDatabase, prepareDatabase or clearState.
	 */
	private int loadState;

	private final DatabaseManager database;
	/**
	 * status is only compared and replaced by changeStatus; timestamp is the "timestamp" parameter
	 * of handle 1, or 0 when that cannot be read, and isReady depends on it being non-zero.
	 */
	private int status, timestamp;
	/**
	 * loaded turns true only at the end of a successful reload; updated turns true only when
	 * reloadLanguages manages to open handle 1.
	 */
	private boolean loaded, updated;

	private ArrayList<Poi> programs;
	private LowerCaseMap<List<GuideItem>> links;
	private Poi mainProgram, secondaryProgram;

	private LowerCaseMap<PackageItem> packages;
	private ArrayList<PackageValidator> areas;
	private ArrayList<Download> sendas;
	private ArrayList<Language> languages;
	private String currentLanguage;
	/**
	 * Set only when an area with codArea 'ad-fav' is found; clearCaches never resets it, so it can
	 * still point at an area from an earlier load.
	 */
	private PackageValidator favoriteArea;
	/**
	 * Ids of packages marked active by applyStatuses; loadPackages reads it through isSelected.
	 */
	private HashSet<String> validIds;

	public Catalog(DatabaseManager database)
		{
		this.database=database;
		this.loadState=0;
		this.status=0;
		this.loaded=false;
		this.updated=false;
		this.timestamp=0;
		this.programs=null;
		this.links=null;
		this.validIds=new HashSet<String>();
		// Sizes the shared image cache from ImageCache's computation, passing 0.3f and 64 MiB
		// (67,108,864 bytes).
		ImageCacheHelper.setCacheSize(ImageCache.getInstance().computeCacheSize(0.3f, 64*1024*1024));
		}

	private boolean loadTimestamp()
		{
		// Opens handle 1, reads the stored timestamp and closes it again; it returns false and
		// zeroes timestamp when the handle cannot be opened.
		DatabaseHandle database=this.database.getDatabase(1);
		if (database.open())
				{
				this.timestamp=database.getParams().getInt("timestamp", 0);
				database.close();
				return true;
				}
		else
				{
				this.timestamp=0;
				}
		return false;
		}

	private void loadSendas(DatabaseHandle database)
		{
		// Databases that have a HeaderSenda table get headerOrder from that table's orden column;
		// others reuse id_header itself. In both queries, areas holds the guide's area ids joined
		// with ';'.
		boolean original=database.hasTable("HeaderSenda");
		CursorReader query=database.query(original
				? "SELECT Senda.*, (SELECT group_concat(id_area, ';') from area_senda where id_senda = Senda.id_senda ) AS areas, (SELECT orden from HeaderSenda where id_header = Senda.id_header ) AS headerOrder FROM senda"
				: "SELECT Senda.*, (SELECT group_concat(id_area, ';') from area_senda where id_senda = Senda.id_senda ) AS areas, Senda.id_header AS headerOrder FROM senda");
		// Read the data
		if (this.sendas==null)
				{
				this.sendas=new ArrayList<Download>(query.getCount());
				}
		else
				{
				// Appends to the existing list, which relies on clearCaches having emptied it
				// first; reload always calls clearCaches before this method.
				this.sendas.ensureCapacity(query.getCount());
				}
		while (query.moveToNext())
				{
				this.sendas.add(Download.createFromCursor(Integer.valueOf(query.getInt("id_senda")), this.database, query));
				}
		query.close();
		// Clean dirty data
		Download.cleanUp(this.database.getDatabase(0));
		}

	private void loadLanguages(DatabaseHandle database)
		{
		// Keeps only languages that TextManager supports and releases the rest. It then hands
		// their country codes to TextManager in orden order and records the target language
		// TextManager chooses, which updateLanguage later compares against.
		TextManager textManager=TextManager.getInstance();
		CursorReader query=database.query("SELECT * FROM Languages_v2 ORDER BY orden");
		int count=query.getCount();
		ArrayList<String> codes=new ArrayList<String>(count);
		this.languages=new ArrayList<Language>(count);
		while (query.moveToNext())
				{
				Language lang=new Language(query, 1, this.database, 0, 0);
				if (textManager.isSupportedLanguage(lang.getCode()))
						{
						this.languages.add(lang);
						codes.add(lang.getCountryCode());
						}
				else
						{ // Clean unnecessary text
						lang.release();
						}
				}
		query.close();
		TextManager.getInstance().setTargetLanguage(codes, null);
		this.currentLanguage=TextManager.getInstance().getTargetLanguage();
		}

	private void loadLinks(DatabaseHandle database)
		{
		if (this.links==null)
				{
				this.links=new LowerCaseMap<List<GuideItem>>();
				}
		if (database.hasTable("links"))
				{
				// Ordering by groupId and then orden means each group's list is filled in orden
				// order, because rows are appended as they are read.
				CursorReader query=database.query("SELECT * FROM links ORDER BY groupId, orden");
				while (query.moveToNext())
						{
						GuideItem link=new GuideItem(query.getInt("id_link"), this.database);
						link.readFrom(query);
						List<GuideItem> list=this.links.get(link.getGroupId());
						if (list==null)
								{
								list=new ArrayList<GuideItem>();
								this.links.put(link.getGroupId(), list);
								}
						list.add(link);
						}
				query.close();
				}
		}

	private void loadAreas(DatabaseHandle database)
		{
		// guides is the list of senda ids for each area, joined with ';' in Area_Senda.orden
		// order.
		CursorReader query=database.query("SELECT *, (SELECT group_concat(id_senda, ';') FROM (SELECT id_senda FROM Area_Senda WHERE Area_Senda.id_area = Area.id_area ORDER BY orden) ) AS guides FROM [Area]");
		if (this.areas==null)
				{
				this.areas=new ArrayList<PackageValidator>(query.getCount());
				}
		else
				{
				this.areas.ensureCapacity(query.getCount());
				}
		// Load areas
		while (query.moveToNext())
				{
				this.areas.add(PackageValidator.create(Integer.valueOf(query.getInt("id_area")), this.database, query));
				}
		query.close();

		// Looked up only after every area row has been created; if no row matches, favoriteArea
		// keeps its earlier value.
		query=database.query("SELECT id_area FROM [Area] WHERE lower(codArea) = 'ad-fav'");
		if (query.moveToNext())
				{
				this.favoriteArea=PackageValidator.findById(query.getIntAt(0));
				}
		query.close();
		}

	private void loadPackages(DatabaseHandle database)
		{
		if (database.hasTable("paquetes"))
				{
				CursorReader query=database.query("SELECT * FROM paquetes");
				if (this.packages==null)
						{
						this.packages=new LowerCaseMap<PackageItem>(query.getCount());
						}
				// Load packages
				while (query.moveToNext())
						{
						// Ids are lower-cased before use as keys. After a reload validIds is
						// empty, so every package starts inactive here.
						PackageItem paquete=new PackageItem(query.getString("paqueteId").toLowerCase(), this.database);
						paquete.loadFrom(query);
						paquete.setActive(this.isSelected(paquete));
						this.packages.put(paquete.getId(), paquete);
						}
				query.close();
				// Update packages install status
				this.refreshPackages(database);
				}
		}

	private void loadPrograms(DatabaseHandle database)
		{
		// The first query fills the program list. The queries built with -2 and -3 each read only
		// their first row, into mainProgram and secondaryProgram, and both of those are pinned.
		CursorReader query=database.query(Poi.buildQuery(0));
		if (this.programs==null)
				{
				this.programs=new ArrayList<Poi>(query.getCount());
				}
		else
				{
				this.programs.ensureCapacity(query.getCount());
				}
		while (query.moveToNext())
				{
				this.programs.add(Poi.fromCursor(Integer.valueOf(query.getInt("id_program")), this.database, query));
				}
		query.close();

		query=database.query(Poi.buildQuery(-2));
		if (query.moveToNext())
				{
				this.mainProgram=Poi.fromCursor(query.getInt("id_program"), this.database, query);
				this.mainProgram.setPinned(true);
				}
		query.close();
		query=database.query(Poi.buildQuery(-3));
		if (query.moveToNext())
				{
				this.secondaryProgram=Poi.fromCursor(query.getInt("id_program"), this.database, query);
				this.secondaryProgram.setPinned(true);
				}
		query.close();
		}

	private synchronized void migrateDatabase()
		{
		this.loadState=3;
		DatabaseHandle target=this.database.getDatabase(1);
		DatabaseHandle source=this.database.getDatabase(2);
		// When the preference is missing it counts as true: target is wiped and fully copied from
		// source, but only if source exists. Otherwise source is merged into target and committed.
		if (AppPreferences.getPreferences().getBoolean("updateFullVersion", true))
				{
				if (source!=null)
						{
						target.clear();
						DatabaseHandle.copy(target, source, true, null);
						}
				}
		else
				{
				source.mergeInto(target, true, null, null, false, false);
				target.commit();
				}
		// The preference is removed after every migration, so the next one defaults to a full copy
		// unless it is set again.
		AppPreferences.getPreferences().edit().remove("updateFullVersion").apply();
		this.loadState=0;
		}

	private void reload(boolean skipCheck)
		{
		// Everything is released and emptied first so the loaders below can append into empty
		// lists.
		this.clearCaches(skipCheck);
		// Migrate the database if needed
		if (skipCheck)
				{
				// When an import is waiting it is migrated first. If the timestamp then cannot be
				// read, nothing is loaded and loaded stays false; otherwise the run continues as a
				// checked reload.
				if (this.database.getDatabase(2).exists())
						{
						this.migrateDatabase();
						if (this.loadTimestamp())
								{
								skipCheck=false; // Continue with the initialization
								}
						else
								{
								return;
								}
						}
				}
		// Update the database status
		DatabaseHandle database=this.database.getDatabase(1);
		if (database.open())
				{
				if (!skipCheck)
						{
						// The preview and download status pass runs only for checked reloads,
						// which are reloadIfNeeded, or reloadAll and updateLanguage after a
						// migration.
						this.updatePreviewStatus(database);
						}
				// Read the main data
				this.loadLanguages(database);
				this.updated=false;
				Poi.hasSubPrograms=database.hasTable("subProgram");
				this.loadSendas(database);
				this.loadAreas(database);
				this.loadPrograms(database);
				this.loadLinks(database);
				this.loadPackages(database);
				// Close and mark as loaded
				this.loaded=true;
				database.close();
				}
		}

	private void refreshPackages(DatabaseHandle database)
		{
		if (this.packages!=null)
				{
				// A null handle means handle 1 is fetched here; applyInfo relies on this.
				if (database==null)
						{
						database=this.database.getDatabase(1);
						}
				if (database!=null && database.open())
						{
						for (PackageItem paquete : this.packages.values())
								{
								Download.updatePackage(paquete, database);
								}
						database.close();
						}
				}
		}

	private boolean prepareDatabase(boolean forceImport)
		{
		// Reset loading state
		this.loadState=0;
		// Check for available imports
		if (forceImport)
				{
				// A requested import is honoured only if handle 2 exists, so forceImport with no
				// import file behaves like a plain check.
				forceImport=this.database.getDatabase(2).exists();
				}
		// Check database
		if (forceImport)
				{
				this.migrateDatabase();
				}
		else if (!this.database.getDatabase(1).exists())
				{
				this.timestamp=0;
				return false;
				}
		// Load app status
		return this.loadTimestamp();
		}

	private void updatePreviewStatus(DatabaseHandle database)
		{
		// Set which guides have preview
		if (database.hasTable("Senda_Preview"))
				{
				database.execSql("UPDATE Senda SET hasPreview = EXISTS (SELECT 1 FROM Senda_Preview WHERE Senda_Preview.id_senda = Senda.id_senda)");
				}
		else
				{
				ContentValues set=new ContentValues(1);
				set.put("hasPreview", Integer.valueOf(0));
				database.update("senda", set, null);
				}

		// Set which guides are already downloaded
		database.execSql("UPDATE Senda SET status = 0");
		database.execSql("UPDATE Senda SET status = 1 WHERE hasPreview = 1");
		// Handle 0 is attached as db1 only for these comparisons and is detached again once they
		// finish.
		if (database.attach(this.database.getDatabase(0), "db1"))
				{
				if (database.hasAttachedTable("guias", "db1"))
						{ // There is guide data to compare with the ones we are managing
						database.execSql("UPDATE Senda SET status = 4 WHERE EXISTS (SELECT 1 FROM db1.guias WHERE db1.guias.id_guia = Senda.id_senda AND db1.guias.dataVersion >= Senda.dataVersion)");
						if (!AppPreferences.fullVersion)
								{
								database.execSql("UPDATE Senda SET status = 5 WHERE EXISTS (SELECT 1 FROM db1.guias WHERE db1.guias.id_guia = Senda.id_senda AND db1.guias.dataVersion < Senda.dataVersion)");
								}
						}
				database.detach("db1");
				}
		}

	private void clearCaches(boolean clearAll)
		{
		// Clean all downloads
		Download.clearCache(true);
		PackageValidator.clearAreas(true);
		Poi.clearPrograms(true);
		// Clear caches
		Releasable.releaseAll(sendas);
		Releasable.releaseAll(areas);
		if (this.sendas!=null)
				{
				this.sendas.clear();
				}
		if (this.areas!=null)
				{
				this.areas.clear();
				}
		if (this.links!=null)
				{
				for (List<GuideItem> list : this.links.values())
						{
						Releasable.releaseAll(list);
						list.clear();
						}
				this.links.clear();
				}
		if (this.mainProgram!=null)
				{
				this.mainProgram.release();
				this.mainProgram=null;
				}
		if (this.secondaryProgram!=null)
				{
				this.secondaryProgram.release();
				this.secondaryProgram=null;
				}
		Releasable.releaseAll(programs);
		if (this.programs!=null)
				{
				this.programs.clear();
				}
		if (this.packages!=null)
				{
				// packages is set to null so that loadPackages builds a new map; the other lists
				// are emptied but kept.
				Releasable.releaseMap(this.packages);
				this.packages.clear();
				this.packages=null;
				}
		if (this.languages!=null)
				{
				Releasable.releaseAll(this.languages);
				this.languages.clear();
				}
		this.validIds.clear();
		}

	private boolean isSelected(PackageItem item)
		{
		return this.validIds.contains(item.getId());
		}

	public synchronized boolean reloadIfNeeded(boolean forceImport)
		{
		// loaded is cleared first, so true is returned only when reload ran to the end with handle
		// 1 opened.
		this.loaded=false;
		if (this.prepareDatabase(forceImport))
				{
				this.reload(false);
				}
		return this.loaded;
		}

	public synchronized boolean reloadLanguages()
		{
		this.updated=false;
		DatabaseHandle database=this.database.getDatabase(1);
		if (database.exists() && database.open())
				{
				this.loadLanguages(database);
				this.updated=true;
				database.close();
				}
		return this.updated;
		}

	public int getDataVersionCode()
		{
		return ImageCacheHelper.getDataVersionCode();
		}

	public synchronized boolean updateLanguage()
		{
		// Compared ignoring case; a different target language triggers a full reload that also
		// migrates a waiting import.
		if (TextManager.getInstance().getTargetLanguage().equalsIgnoreCase(this.currentLanguage))
				{ // Not changed
				return false;
				}
		this.reload(true);
		return true;
		}

	public void addFavorite(int guideId)
		{
		if (this.favoriteArea!=null)
				{
				this.favoriteArea.add(guideId);
				}
		}

	public synchronized boolean importDatabase(File file)
		{
		DatabaseHandle database=this.database.getDatabase(1);
		return database!=null && DatabaseHandle.importFile(file, database, true, null);
		}

	public void setFavoriteOrder(int[] order)
		{
		if (this.favoriteArea!=null)
				{
				this.favoriteArea.setOrder(order, null);
				}
		}

	public synchronized boolean prepareImport(File file)
		{
		// Refused while an import is already open (state 2) or a migration is running (state 3);
		// state 1 from markLoading does not block it.
		if (this.loadState>1)
				{
				return false;
				}
		DatabaseHandle database=this.database.getDatabase(2);
		if (database!=null && database.openFile(file))
				{
				this.loadState=2;
				return true;
				}
		return false;
		}

	public synchronized void markLoading()
		{
		this.loadState=1;
		}

	public synchronized void reloadAll()
		{
		this.reload(true);
		}

	public void removeFavorite(int guideId)
		{
		if (this.favoriteArea!=null)
				{
				this.favoriteArea.remove(guideId, null);
				}
		}

	public void applyStatuses(PackageList list)
		{
		this.validIds.clear();
		if (this.packages!=null && this.packages.size()>0)
				{
				for (PackageItem item : this.packages.values())
						{
						item.setActive(list.isActive(item.getId()));
						if (item.isActive())
								{
								this.validIds.add(item.getId());
								}
						}
				}
		}

	public synchronized void clearState()
		{
		this.loadState=0;
		}

	public synchronized boolean changeStatus(int status)
		{
		// Returns true only when the value actually changed, so callers can react to transitions
		// alone.
		if (this.status!=status)
				{
				this.status=status;
				return true;
				}
		else
				{
				return false;
				}
		}

	public Download getSendaById(int id)
		{
		// Id 0 means no guide. The cache is checked first, then slot 1.
		if (id==0)
				{
				return null;
				}
		else
				{
				// A guide missing from the cache is loaded through handle 1; if that handle cannot
				// be opened the result is null.
				Download senda=Download.findCached(id);
				if (senda==null)
						{
						DatabaseHandle database=this.database.getDatabase(1);
						if (database.open())
								{
								senda=Download.loadById(id, this.database, database);
								database.close();
								}
						else
								{
								senda=null;
								}
						}
				return senda;
				}
		}

	public Poi getProgram(int id)
		{
		if (id==0)
				{
				// With exactly one program, id 0 resolves to that program's id.
				if (this.programs.size()==1)
						{
						id=this.programs.get(0).getId().intValue();
						return this.getProgram(id);
						}
				return null;
				}
		else
				{
				// Programs missing from the cache are loaded from handle 1; null is returned when
				// it cannot be opened.
				Poi program=Poi.getCached(id);
				if (program==null)
						{
						DatabaseHandle database=this.database.getDatabase(1);
						if (database.open())
								{
								program=Poi.load(id, this.database, database);
								database.close();
								}
						}
				return program;
				}
		}

	public Poi getMainProgram()
		{
		return this.mainProgram;
		}

	public synchronized int getDataVersion()
		{
		return this.timestamp;
		}

	public Download getSenda(int index)
		{
		// Each successful call also asks the guide to load its details, so repeated reads of the
		// same index repeat that request.
		if (this.sendas!=null && index>=0 && index<this.getSendaCount())
				{
				Download senda=this.sendas.get(index);
				if (senda!=null)
						{
						senda.loadDetails();
						}
				return senda;
				}
		else
				{
				return null;
				}
		}

	public int getSendaCount()
		{
		return (this.sendas!=null) ? this.sendas.size() : 0;
		}

	public Language findLanguage(String code)
		{
		// Returns the first language whose country code matches ignoring case, in the orden order
		// they were loaded.
		for (Language language : this.languages)
				{
				if (language.getCountryCode().equalsIgnoreCase(code))
						{
						return language;
						}
				}
		return null;
		}

	public List<Language> getLanguages()
		{
		return this.languages;
		}

	public List<PackageValidator> getAreas()
		{
		// Returns the live list once areas are loaded, or a new empty list before that; only the
		// live list is affected by the caller's changes.
		return (this.areas!=null) ? this.areas : new ArrayList<PackageValidator>(0);
		}

	public List<GuideItem> getLinks(String code)
		{
		if (this.links!=null && code!=null)
				{
				return this.links.get(code);
				}
		else
				{
				return null;
				}
		}

	public Poi getSecondaryProgram()
		{
		return this.secondaryProgram;
		}

	public Poi getProgramAt(int index)
		{
		// As with getSenda, each successful call asks the program to load its content.
		if (this.programs!=null && index>=0 && index<this.getProgramCount())
				{
				Poi program=this.programs.get(index);
				if (program!=null)
						{
						program.loadContent();
						}
				return program;
				}
		else
				{
				return null;
				}
		}

	public int getProgramCount()
		{
		return (this.programs!=null) ? this.programs.size() : 0;
		}

	public synchronized int getStatus()
		{
		return this.status;
		}

	public synchronized int getUpdateState()
		{
		return this.loadState;
		}

	public boolean hasImportDatabase()
		{
		return this.database.getDatabase(2).exists();
		}

	public synchronized boolean isReady()
		{
		return this.timestamp!=0;
		}

	public synchronized boolean isLoaded()
		{
		return this.loaded;
		}

	/**
	 * The packages the user bought become the active ones, and their guides downloadable.
	 */
	public void applyInfo(ProjectInfo info)
		{
		// Purchases decide which packages are active, and then every package's install status is
		// refreshed from handle 1.
		this.applyStatuses(new PackageList(info.getPurchases()));
		this.refreshPackages(null);
		}

	public List<Download> getItems()
		{
		// Returns the live guide list, or a new empty list when guides have not been loaded.
		return (this.sendas!=null) ? this.sendas : new ArrayList<Download>(0);
		}

	/**
	 * Frees loaded images of guides, links and programs nobody holds, until bytes are freed;
	 * returns the bytes freed.
	 */
	public synchronized int releaseMemory(int bytes)
		{
		int freed=0;
		ArrayList<Releasable<?>> items=new ArrayList<Releasable<?>>();
		if (this.sendas!=null)
				{
				items.addAll(this.sendas);
				}
		if (this.links!=null)
				{
				for (List<GuideItem> list : this.links.values())
						{
						items.addAll(list);
						}
				}
		if (this.programs!=null)
				{
				items.addAll(this.programs);
				}
		// Guides come first, then links group by group, then programs. The check runs before each
		// item, so the total can overshoot: asking for 100 bytes when items free 60 and then 50
		// returns 110.
		for (Releasable<?> item : items)
				{
				if (freed>=bytes)
						{
						break;
						}
				freed+=item.trimImages();
				}
		return freed;
		}

	public int releaseAllMemory()
		{
		// Integer.MAX_VALUE is larger than any running total, so every guide, link and program is
		// trimmed.
		return this.releaseMemory(Integer.MAX_VALUE);
		}
	}
