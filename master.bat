@echo off
rem Starts the master program again, from its folder (after an update).
cd /d "%~dp0"
start "" javaw -cp "conf;resources;lib\*" belleto.scanmanager.view.Launcher
