/*
 * Deletes or renames one file together with companion save files found by naming rules. prepare
 * fills sourceFiles, and in mode 2 also targetFiles, through collectFiles, so it must run before
 * execute for companions to be included. execute then deletes (mode 1) or renames (mode 2) the
 * source and walks the lists, whose order carries the source-to-target pairing.
 */
package app.files;

import android.text.TextUtils;

import app.ui.EmulatorApp;
import app.ui.FileUtil;
import app.core.CoreRegistry;
import app.playlist.art.GameItem;
import app.playlist.art.PlayListStore;
import app.settings.AppSettings;
import app.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileOperation {

	// 1: 删除, 2: 移动
	public int mode;
	public File source;
	public File target;

	/**
	 * In mode 2 with a target set, entries are appended in step with targetFiles, so the file at
	 * index i here is renamed to the file at index i there.
	 */
	public ArrayList<File> sourceFiles;
	public ArrayList<File> targetFiles;

	public FileOperation(int mode, File source, File target) {
		this.mode = mode;
		this.source = source;
		this.target = target;

		sourceFiles = new ArrayList<>();
		targetFiles = new ArrayList<>();
	}

	public void prepare(AppSettings settings, int coreId) {
		// A directory source collects no companions, but execute still deletes or renames the
		// directory itself.
		if(source.exists() && source.isDirectory()) {
			// 文件夹不能移动
			return;
		}

		CoreRegistry manager = CoreRegistry.getInstance();

		// 获取源文件和目标文件的基本名
		String sourceName = FileUtil.getBaseName(source);
		String targetName = FileUtil.getBaseName(target);
		String strCoreName = manager.getCoreName(coreId);

		collectFiles(settings, strCoreName,sourceName, targetName);

		// In debug mode a second pass keys on playlist entry names found by absolute path and
		// appends to the first pass. When only the target has an entry, the lists are cleared
		// first, so they hold only that pass.
		if(EmulatorApp.debugMode){
			List<GameItem> gameItems = PlayListStore.getInstance().filterByPlatforms(manager.getSelectedCore().cheats);
			GameItem sourceGI = PlayListStore.findByPath(gameItems, source.getAbsolutePath(), false);
			GameItem targetGI = null;
			if(target!=null)
				targetGI = PlayListStore.findByPath(gameItems, target.getAbsolutePath(), false);
			// 取游戏名称为基本名
			if(sourceGI!=null && targetGI!=null)
				collectFiles(settings, strCoreName,sourceGI.name, targetGI.name);
			else if(sourceGI!=null && targetGI==null)
				collectFiles(settings, strCoreName,sourceGI.name, targetName);
			else if(sourceGI==null && targetGI!=null){
				sourceFiles.clear();
				targetFiles.clear();
				collectFiles(settings, strCoreName,sourceName, targetGI.name);
			}
		}
	}

	/**
	 * @param sourceName 原文件基本名称
	 * @param targetName 目标文件基本名称
	 * 按模拟器核心文件存放格式收集文件
	 */
	public void collectFiles(AppSettings settings, String strCoreName,String sourceName, String targetName)
	{
		// Checks three places: core-named auto state files, numbered slot files and a manual saves
		// subfolder. Each existing source is appended, and in mode 2 with a target its counterpart
		// is appended at the same position.
		String sourcePath;
		String targetPath;
		File extraFile;
		File sourceFile;
		File targetFile;
		
		/*
		 * 1.带核心名的状态文件
		 * */
		for(int iIdx=0; iIdx<3; iIdx++)
		{
			// iIdx 0 adds no suffix, so for base name game and core x the names are game.x.sta,
			// game.x.sta1 and game.x.sta2.
			String indexStr = "";
			if (iIdx != 0)
				indexStr = "" + iIdx;
			sourcePath = settings.autoSaveDir + "/" + sourceName + "." + strCoreName + ".sta" + indexStr;
			sourceFile = new File(sourcePath);
			sourcePath = sourcePath + ".png";
			extraFile = new File(sourcePath);
			// Only the state file is tested; its .png is queued whether or not it exists.
			if (sourceFile.exists()) {
				sourceFiles.add(sourceFile);
				sourceFiles.add(extraFile);
				if (this.mode == 2 && target != null) {
					targetPath = settings.autoSaveDir + "/" + targetName + "." + strCoreName + ".sta" + indexStr;
					targetFile = new File(targetPath);
					targetPath = targetPath + ".png";
					extraFile = new File(targetPath);
					targetFiles.add(targetFile);
					targetFiles.add(extraFile);
				}
			}
		}
		
		/*
		 * 2.存档槽状态文件
		 * */
		String slotDir = settings.slotsDir + "/";
		for (int j = 0; j < 10; j++) {
			// Slot names use settings.coreId, not strCoreName, with suffixes .sta0 through .sta9.
			sourcePath = slotDir + sourceName + "." + settings.coreId + ".sta" + j;
			sourceFile = new File(sourcePath);
			sourcePath = sourcePath + ".png";
			extraFile = new File(sourcePath);
			if (sourceFile.isFile() && sourceFile.exists()) {
				sourceFiles.add(sourceFile);
				sourceFiles.add(extraFile);
				if (this.mode == 2 && target != null) {
					targetPath = slotDir + targetName + "." + settings.coreId + ".sta" + j;
					targetFile = new File(targetPath);
					targetPath = targetPath + ".png";
					extraFile = new File(targetPath);
					targetFiles.add(targetFile);
					targetFiles.add(extraFile);
				}
			}
		}
		
		/*
		 * 3.手动存档目录
		 * */
		sourcePath = settings.savesDir + "/" + "manual" + "/" + sourceName;
		sourceFile = new File(sourcePath);
		if (sourceFile.exists()) {
			sourceFiles.add(sourceFile);
			if (this.mode == 2 && target != null) {
				targetPath = settings.savesDir + "/" + "manual" + "/" + targetName;
				targetFile = new File(targetPath);
				targetFiles.add(targetFile);
			}
		}
	}

	public boolean execute(){
		if(source==null) return false;
		boolean result = false;
		switch (this.mode) {
			case 2: {
				// 移动文件
				if (TextUtils.isEmpty(target.getName()) || source.getName().equals(target.getName()))
					break;
				result = source.renameTo(target);
				String sourceName = source.getAbsolutePath();
				// Companions move only after the main rename succeeds. Each renameTo failure is
				// ignored, and an exception ends the loop and is only logged.
				if(result){
					// 移动即时保存等文件
					try{
						for (int i = 0; i < sourceFiles.size(); i++) {
							File file = sourceFiles.get(i);
							file.renameTo(targetFiles.get(i));
						}
					}
					catch(Exception e) {Logger.error("CBLOG_ERROR", "[FileOperate] rename ass exception!");}
				}
			} break;
			case 1: {
				// 删除文件
				result = source.delete();
				// 删除即时保存等文件
				for (File file : sourceFiles) {
					if (file.isDirectory()) {
						FileUtil.deleteRecursive(file);
					} else {
						file.delete();
					}
				}
			} break;
			// Modes 3 and 4, like any other value, return false without acting.
			case 3: {
			} break;
			case 4: {
			} break;
			default:
				break;
		}
		return result;
	}
}
